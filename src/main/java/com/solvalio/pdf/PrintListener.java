package com.solvalio.pdf;

import com.solvalio.page.DocumentView;

/**
 * Told as each page of a document is about to be printed.
 */
public interface PrintListener {
	/**
	 * @param document the document being printed
	 * @param pageIndex the page about to be printed, from 0
	 */
	public void pagePrinting(DocumentView document, int pageIndex);
}
