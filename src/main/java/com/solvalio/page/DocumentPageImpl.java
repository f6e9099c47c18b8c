package com.solvalio.page;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PDFDictionary;

/**
 * A read-only page of a DocumentView, which knows its index from the page tree.
 */
class DocumentPageImpl extends PdfPage {
	private int index;

	DocumentPageImpl(DocumentView document, PageAttributes attributes, PDFDictionary pageDict, int index) throws PDFException {
		super(document, pageDict, attributes);
		this.index = index;
	}

	/**
	 * Set at creation from the page tree; nothing here changes it if pages move.
	 */
	public int getPageIndex() {
		return index;
	}
}
