package com.solvalio.document.ocr;

import com.solvalio.document.PdfPage;
import com.solvalio.document.image.ContentStream;

import java.awt.Font;
import java.awt.geom.AffineTransform;

/**
 * Where and how recognised text is written: the page, its content stream, the transform from
 * the page's top-left space to PDF space, the font (at size 1) and its resource name, and the
 * text render mode.
 */
public class OcrContext {
	public PdfPage page;
	public ContentStream contentStream;
	public AffineTransform transform;
	/**
	 * The font is kept at size 1 because OcrWriter sets the size through the text matrix.
	 */
	public Font font;
	public String fontName;
	/**
	 * Written as the operand of Tr. Mode 3 draws invisible text, which keeps the text searchable
	 * without changing the page's look.
	 */
	public int renderMode;
}
