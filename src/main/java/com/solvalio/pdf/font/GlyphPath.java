package com.solvalio.pdf.font;

import java.awt.Shape;

/**
 * The glyph outlines of a text run, in text space at font size.
 */
public class GlyphPath {
	private Shape outline;

	public GlyphPath(Shape outline) {
		this.outline = outline;
	}

	public Shape getOutline() {
		return outline;
	}
}
