/*
 * Models a rectangle-shaped PDF annotation with an extra filled flag: it reads contents, border
 * stroke and interior colour from a PDF dictionary, builds a rectangle path inset by half the
 * border width inside its bounds, and converts the interior colour to and from an XML property
 * node. The filled flag lives only in this object and is carried across by copyTo and duplicate;
 * it is not read from or written to the dictionary or the XML here.
 */
package com.solvalio.pdf.annotation;

import com.solvalio.pdf.annotations.Square;
import com.solvalio.page.NamedDestinations;
import com.solvalio.pdf.graphics.resources.FontContext;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annotation.editor.AnnotationEditor;
import com.solvalio.pdf.graphics.resources.FontCache;
import com.solvalio.pdf.objects.PDFDictionary;
import com.solvalio.pdf.objects.PDFName;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.stream.ErrorMessages;
import com.solvalio.xml.PropertyNode;
import com.solvalio.viewer.actions.AnnotationModel;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import javax.swing.JComponent;

/**
 * This class represents a square annotation 
 */
public class SquareAnnotation extends Annotation implements Square {
	/**
	 * Defaults to unfilled; only setFilled changes it.
	 */
	private boolean filled = false;
	
	/**
	 * Create a new square annotation
	 * @param pageHeight height of the page this annotation belongs to
	 */
	public SquareAnnotation (double pageHeight, FontCache fontCache) {
	    super (pageHeight, fontCache);
	}
	
	/**
	 * Create a new square annotation
	 * @param subject subject of this annotation
	 */
	public SquareAnnotation (String subject, FontCache fontCache) {
		super (subject, fontCache);
	}
	
	public String getTypeName() {
		return "Square";
	}
	
	public Annotation2 copy() {
		// Built with page height 0; the overridden copyTo then copies the superclass properties
		// and the filled flag.
		SquareAnnotation squareAnnot = new SquareAnnotation (0, pdfDocument); 
		copyTo(squareAnnot);
		return squareAnnot;
	}
	
	public Annotation2 duplicate() {
		SquareAnnotation newAnnot = (SquareAnnotation)super.duplicate();
		// Copies the filled flag onto the duplicate after the superclass has built it.
		newAnnot.setFilled(filled);
		return newAnnot;	
	}	

	/**
	 * annot must be a SquareAnnotation, since the cast below throws ClassCastException otherwise.
	 */
	public void copyTo(Annotation2 annot) {
		super.copyTo (annot);
		((SquareAnnotation)annot).setFilled(isFilled());
	}
	
	public JComponent createComponent(Point2D pt, AnnotationModel annotModel) {		
		return new AnnotationEditor(this, pt, annotModel);
	}
	
	public void updateAppearance() {
		double borderWidth = getBorderWidth();
		// Same inset as the circle: bounds 40x30 with border 4 give a rectangle at (2,2) sized
		// 36x26, so the centred stroke stays within the bounds.
		double orig = borderWidth / 2f;
		double width = Math.max(borderWidth, bounds.width - borderWidth);
		double height = Math.max(borderWidth, bounds.height - borderWidth);
		linePath = new Rectangle2D.Double(orig, orig, width, height);
	}
	
	protected void loadFromDictionary (PDFDictionary annotDict,	FontContext resources, NamedDestinations pageCtx,
			double pageHeight) throws PDFException {
		String contentString = null;
		if (annotDict.get("Contents") != null)
			contentString = ((PDFString)annotDict.get("Contents")).stringValue();			
		this.contents = contentString;
		
		PDFDictionary bsDict = (PDFDictionary)annotDict.get("BS");
		// The stroke is replaced but the borderWidth field is not set here, so the path is built
		// from whatever getBorderWidth currently returns.
		stroke = AnnotationUtils.toBasicStroke (bsDict);

		Color fillColor = AnnotationUtils.toColor((PdfArray)annotDict.get("IC"));
		if (fillColor != null)
			this.color2 = fillColor;
		
		updateAppearance();
	}
	
	protected PropertyNode createXmlElement() throws PDFException {
		PropertyNode propSquare = new PropertyNode("square");
		AnnotationUtils.setColorAttribute (propSquare, "interior-color", getFillColor());

		return propSquare;
	}

	protected static void writeToDictionary(PropertyNode propertiesNode, PDFDictionary annotDict) {
		annotDict.set("Subtype", new PDFName("Square"));
		if (propertiesNode.getAttribute("interior-color") != null)
			annotDict.set("IC", AnnotationUtils.toColorArray(propertiesNode.getAttribute("interior-color")));

	}

	public void setFilled(boolean filled) {
		this.filled = filled;
	}



	public boolean isFilled() {
		return filled;
	}	
	
	public String getDisplayName() {
		return ErrorMessages.Messages.getString("Square");
	}
}
