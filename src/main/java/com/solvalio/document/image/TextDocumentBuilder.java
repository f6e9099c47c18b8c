package com.solvalio.document.image;

import com.solvalio.document.BaseDocument;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.TextToPDFSettings;

import java.awt.print.PageFormat;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

/**
 * Lays a text out on pages of a document: the page size is the format's, the margins are the
 * space around its imageable area.
 */
public class TextDocumentBuilder {
	private BaseDocument document;
	private String text;
	private PageFormat format;

	public TextDocumentBuilder(BaseDocument document, String text, PageFormat format) {
		this.document = document;
		this.text = text;
		this.format = format;
	}

	public void build() throws PDFException {
		TextToPDFSettings settings = new TextToPDFSettings();
		settings.setPageSize(format.getWidth(), format.getHeight());
		// Margins are the gaps on each side of the imageable area. A 612-wide page with imageable
		// x 72 and width 468 gets 72 on both left and right.
		settings.setMargins(format.getImageableX(), format.getImageableY(),
				format.getWidth() - format.getImageableX() - format.getImageableWidth(),
				format.getHeight() - format.getImageableY() - format.getImageableHeight());
		// Must name the same charset the text is encoded with on the next line.
		settings.setCharset(StandardCharsets.UTF_8.name());
		document.addTextStream(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), settings);
	}
}
