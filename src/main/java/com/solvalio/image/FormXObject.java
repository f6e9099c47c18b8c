/*
 * Turns a page object into a form XObject: each constructor takes a page-sized canvas from the
 * superclass, sets the media and crop boxes to the bounding box, and swaps the page dictionary for
 * a ContentStream typed as a Form XObject with a BBox entry. Drawing code then fills it like any
 * page through getContentStream, which casts that same dictionary back. Cache invalidation is
 * forwarded to the parent page so the parent's cached content is dropped when the form changes.
 */
package com.solvalio.image;

import com.solvalio.document.BaseDocument;
import com.solvalio.document.PdfPage;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.document.image.ContentStream;
import com.solvalio.pdf.objects.PDFDictionary;
import com.solvalio.pdf.objects.PDFName;
import com.solvalio.pdf.objects.PDFNumber;
import com.solvalio.pdf.objects.PdfInteger;
import com.solvalio.pdf.stream.PdfConverter;

import java.awt.geom.Rectangle2D;

/**
 * A form XObject whose content is built like a page's.
 */
public class FormXObject extends PdfPage {
	
	/**
	 * Page that holds this form; may be null, in which case invalidateCache does nothing.
	 */
	private PdfPage parent;
	
	private boolean flattened;

	public FormXObject(BaseDocument doc, PdfPage parent, Rectangle2D bbox) throws PDFException {
		// Delegates with the flattened flag set to true.
		this(doc, parent, bbox, true);
	}
	
	public FormXObject(BaseDocument doc, PdfPage parent, Rectangle2D bbox, boolean isFlattened) throws PDFException {
		// The canvas takes the box size, so a box at x = 10, width = 100 gives a canvas 100 wide;
		// the offset is kept only in the boxes and BBox.
		super(doc, bbox.getWidth(), bbox.getHeight());

		this.parent = parent;
		mediaBox = cropBox = bbox;
		this.flattened = isFlattened;
		// Replaces the dictionary made by the superclass with a ContentStream built from it;
		// getContentStream depends on this type.
		pageDict = new ContentStream(pageDict);
		pageDict.setValue("Type", new PDFName("XObject"));
		pageDict.setValue("Subtype", new PDFName("Form"));
		pageDict.setValue("FormType", new PdfInteger(1));

		PdfArray bb = new PdfArray();
		bb.addElement(new PDFNumber(bbox.getX()));
		bb.addElement(new PDFNumber(bbox.getY()));
		// The third and fourth entries are the far corner, not the width and height; for x = 10,
		// width = 100 the array holds 10 and 110.
		bb.addElement(new PDFNumber(bbox.getMaxX()));
		bb.addElement(new PDFNumber(bbox.getMaxY()));
		pageDict.setValue("BBox", bb);
	}
	
	public FormXObject(BaseDocument doc, PdfPage parent, PdfArray bbox) throws PDFException {
		// The array is converted on each use, here and for the boxes; flattened is never set in
		// this constructor, so it keeps its default, false.
		super(doc, PdfConverter.toRectangle(bbox).getWidth(), PdfConverter.toRectangle(bbox).getHeight());

		this.parent = parent;
		mediaBox = cropBox = PdfConverter.toRectangle(bbox);
		pageDict = new ContentStream(pageDict);
		pageDict.setValue("Type", new PDFName("XObject"));
		pageDict.setValue("Subtype", new PDFName("Form"));
		pageDict.setValue("FormType", new PdfInteger(1));

		// The caller's array is stored as the BBox itself, so its entries must already be in
		// corner form.
		pageDict.setValue("BBox", bbox);
	}
	
	public PDFDictionary getDictionary() {
		return pageDict;
	}
	
	@Override
	protected ContentStream getContentStream() throws PDFException {
		// The cast holds because each constructor of this class stores a ContentStream in
		// pageDict.
		return (ContentStream)pageDict;
	}
	
	@Override
	public void invalidateCache() {
		if (parent != null) {
			parent.invalidateCache();
		}
	}
	
	public boolean isFlattened() {
		return flattened;
	}
}
