package com.solvalio.document;

import com.solvalio.image.AnnotFilter;
import com.solvalio.pdf.IPassword;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.forms.AcroForm;
import com.solvalio.pdf.graphics.resources.FontCache;
import com.solvalio.pdf.objects.PDFDictionary;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfReference;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.source.FilePDFSource;
import com.solvalio.pdf.source.PDFSource;
import com.solvalio.render.image2.PdfImage;
import com.solvalio.page.DocumentView;
import com.solvalio.page.PageAttributes;

/**
 * PDF document whose pages are created as {@link LayeredPage} instances.
 *
 */
public class PdfDocument extends BaseDocument {
	public PdfDocument() throws PDFException {
		super();
	}

	public PdfDocument(PDFSource source, IPassword password) throws PDFException {
		super(source, password);
	}

	public PdfDocument(String fil, IPassword password) throws PDFException {
		this(new FilePDFSource(fil), password);
	}

	/**
	 * Pages read from the file are built as LayeredPage, so other methods of this class can cast
	 * any entry of pages to LayeredPage.
	 */
	protected PdfPage createPage(DocumentView doc, PageAttributes rs, PDFDictionary pageDict, int index) throws PDFException {
		return new LayeredPage((BaseDocument) doc, pageDict, rs);
	}

	protected PdfPage newPage(double width, double height) throws PDFException {
		return new LayeredPage(this, width, height);
	}

	public PdfReference getReference(String name, PDFDictionary pageDict) {
		return super.getOrAddFont(name, pageDict);
	}

	PdfPage wrapPage(PDFDictionary pageDict) throws PDFException {
		return new LayeredPage(this, pageDict, new PageAttributes());
	}

	/**
	 * Creates a reference to the given object in this document's object store.
	 *
	 * @param pgObject
	 *            - The object to reference.
	 * @throws com.solvalio.pdf.PDFException
	 */
	public PdfReference buildPageObject(PdfObject pgObject) throws PDFException {
		return getParser().createReference(pgObject);
	}

	/**
	 * Removes any and all Tagged Annotations from the page. For all pages
	 * 
	 * @return wether or not anything was removed.
	 */
	public boolean removeAllTaggedAnnots() throws PDFException {
		boolean damanged = false;
		for (int i = 0; i < pages.size(); i++) {
			// The |= operator has no short-circuit, so every page is cleaned even after one page
			// already reported a change.
			damanged |= ((LayeredPage) pages.get(i)).removeTaggedAnnots();
		}
		return damanged;
	}

	public boolean hasDynamicForm() {
		AcroForm formMgr = getAcroForm();
		// A dynamic form is an XFA-only form (the catalog's NeedsRendering is true).
		if (formMgr != null && formMgr.isXfaOnly())
			return true;

		return false;
	}

	/**
	 * Adds an image XObject to the document.
	 */
	public PdfReference addImage(AnnotFilter image) {
		return getParser().addObject(image);
	}

	/**
	 * The decoder the page renderer draws the document's image XObject with.
	 */
	public PdfImage createDecoder(PdfReference ref, AnnotFilter image) throws PDFException {
		return ((FontCache) getLayerModel()).createRawImage(image, null);
	}

	public void clearCaches() {
		resetCaches();
	}

	/**
	 * The page's cached resources are cleared first so the raw image is built from current
	 * resources rather than stale ones.
	 */
	public PdfImage renderPage(PdfReference pgRef, PdfStream pgStream) throws PDFException {
		// Clear the cached resources of the page before rendering it.
		((FontCache) getLayerModel()).clearResources(pgRef);

		return ((FontCache) getLayerModel()).createRawImage(pgStream, null);
	}

}
