package com.solvalio.cmap;

/**
 * A glyph placed in a GlyphLayout run.
 */
public class Entry extends GlyphRun.GlyphPlacement {
	public char charCode;
	public char glyphId;

	public Entry(char charCode, char glyphId, String text, double position, double width) {
		super(charCode, glyphId, text, position, width);
		// These repeat the placement's code and cid under other names.
		this.charCode = charCode;
		this.glyphId = glyphId;
	}
}
