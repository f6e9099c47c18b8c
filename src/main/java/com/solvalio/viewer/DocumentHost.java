package com.solvalio.viewer;

import com.solvalio.pdf.PDFException;

/**
 * Opens a document in the viewer when the user asks to (the Open button or
 * the Open named action). The viewer's own host asks for a file.
 */
public interface DocumentHost {
	/**
	 * Throws PDFException when the chosen document cannot be opened.
	 */
	void openDocument(PdfViewer viewer) throws PDFException;
}
