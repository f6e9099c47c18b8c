package com.solvalio.document.image;

import com.solvalio.document.BaseDocument;
import com.solvalio.document.PdfPage;
import com.solvalio.pdf.PDFException;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.print.PageFormat;
import java.text.AttributedString;

/**
 * Lays text out on new pages of a document: lines are wrapped to the page format's imageable
 * width, and a new page starts when the imageable height is full.
 */
public class TextDocumentBuilder {
	private static final Font FONT = new Font("SansSerif", Font.PLAIN, 12); //$NON-NLS-1$

	private BaseDocument document;
	private String text;
	private PageFormat pageFormat;

	private Graphics2D graphics;
	private FontMetrics metrics;
	private float y;

	public TextDocumentBuilder(BaseDocument document, String text, PageFormat pageFormat) {
		this.document = document;
		this.text = text == null ? "" : text; //$NON-NLS-1$
		this.pageFormat = pageFormat;
	}

	/**
	 * Adds the pages; empty text gives one blank page.
	 */
	public void build() throws PDFException {
		float left = (float) pageFormat.getImageableX();
		float width = (float) pageFormat.getImageableWidth();
		String[] lines = text.split("\r\n|\r|\n", -1); //$NON-NLS-1$
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i];
			if (line.trim().length() == 0) {
				nextLine();
				continue;
			}
			AttributedString as = new AttributedString(line);
			as.addAttribute(TextAttribute.FONT, FONT, 0, line.length());
			LineBreakMeasurer lbm = new LineBreakMeasurer(as.getIterator(), new FontRenderContext(null, true, true));
			int pos = 0;
			while (pos < line.length()) {
				int end = lbm.nextOffset(width);
				nextLine();
				graphics.drawString(line.substring(pos, end), left, y);
				lbm.setPosition(end);
				pos = end;
			}
		}
		if (graphics == null) {
			newPage();
		}
	}

	/**
	 * Moves down one line, to the first line of a new page when this page is full.
	 */
	private void nextLine() throws PDFException {
		if (graphics == null || y + metrics.getHeight() > pageFormat.getImageableY() + pageFormat.getImageableHeight()) {
			newPage();
			y += metrics.getAscent();
		} else {
			y += metrics.getHeight();
		}
	}

	private void newPage() throws PDFException {
		PdfPage page = document.addPage(pageFormat.getWidth(), pageFormat.getHeight());
		graphics = page.createGraphics();
		graphics.setFont(FONT);
		metrics = graphics.getFontMetrics();
		y = (float) pageFormat.getImageableY();
	}
}
