package com.solvalio.pdf.font;

import com.solvalio.cmap.BaseFontObject;

/**
 * The font a text operator draws its glyphs with, at the size of the text state.
 */
public class GlyphFont {
	private BaseFontObject font;

	public GlyphFont(BaseFontObject font) {
		// Kept as given; the size lives in the text state.
		this.font = font;
	}
}
