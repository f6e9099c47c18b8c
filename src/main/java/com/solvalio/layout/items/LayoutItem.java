package com.solvalio.layout.items;

import com.solvalio.pdf.PDFException;

/**
 * Something placed in a page's content that can be taken out of it again.
 */
public abstract class LayoutItem {
	/**
	 * Takes the item out of the page's content.
	 */
	public abstract void detach() throws PDFException;
}
