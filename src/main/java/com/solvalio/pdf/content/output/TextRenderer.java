package com.solvalio.pdf.content.output;

import com.solvalio.page.PdfPage;

/**
 * The text renderer of one page, made by page.PdfPage.createTextRenderer. Nothing calls more than
 * its constructor, so it holds only its page.
 */
public class TextRenderer {
	private PdfPage page;

	public TextRenderer(PdfPage page) {
		this.page = page;
	}
}
