package com.solvalio.cmap;

import com.solvalio.fonts.cmap.encoding.CharMap;
import com.solvalio.pdf.content.TextState;
import com.solvalio.pdf.objects.PdfArray;

import java.awt.font.FontRenderContext;

/**
 * What draws and measures a font's glyphs: a font program (GlyphLayout) or a Java font
 * (FontTextLayout).
 */
public interface TextSource {
	/** A run for shown codes (Tj). */
	TextSegment createSegment(TextState textState, FontRenderContext context, char[] chars);

	/** A run for a TJ array. */
	TextSegment createSegment(TextState textState, FontRenderContext context, PdfArray array);

	/** Width of shown codes in text space. */
	double measureWidth(char[] chars, TextState textState);

	/**
	 * The size the source draws at; BaseFontObject.setLayout copies it into the font.
	 */
	float getFontSize();

	/**
	 * BaseFontObject returns these as the font's ascent and descent whenever a source is set.
	 */
	double getAscent();

	double getDescent();

	/** The same source for another font object, char map and size. */
	TextSource deriveFont(BaseFontObject font, CharMap charMap, float size);
}
