package com.solvalio.pathedit;

import com.solvalio.document.BaseDocument;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PDFDictionary;
import com.solvalio.pdf.objects.PdfReference;
import com.solvalio.pdf.objects.PdfStream;

import java.awt.Shape;
import java.util.Vector;

/**
 * Page or form that contains editable elements.
 */
public interface AnnotationHost {
	/**
	 * Called before an element changes the content.
	 * 
	 * @param siblings
	 *            elements that share this host
	 */
	public void rebuild( Vector siblings );

	public Shape getClipShape();

	/**
	 * Its Resources entry, and for pages its Parent chain, are searched when an image name is
	 * removed.
	 */
	public PDFDictionary getFormDict();

	/**
	 * Find the resource name assigned to a reference.
	 */
	public String getResourceName( PdfReference imageRef ) throws PDFException;

	/**
	 * Document holding the pages; image elements cast it to PdfDocument and scan all its pages.
	 */
	public BaseDocument getResources();

	/**
	 * @throws PDFException
	 */
	public void commit() throws PDFException;

	/**
	 * Register a name in this host's resources.
	 */
	public void registerName( String svgName ) throws PDFException;

	/**
	 * Get the resource name for a stream, adding the stream if needed.
	 */
	public String getResourceNameFor( PdfStream fontStream ) throws PDFException;

}
