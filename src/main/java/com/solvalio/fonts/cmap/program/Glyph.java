package com.solvalio.fonts.cmap.program;

import java.awt.Shape;

/**
 * One glyph of a font program: its outline and advance in the program's glyph units.
 */
public class Glyph {
	private Shape outline;
	private double advance;
	private boolean missing;

	public Glyph(Shape outline, double advance, boolean missing) {
		this.outline = outline;
		this.advance = advance;
		this.missing = missing;
	}

	public Shape getOutline() {
		return outline;
	}

	public double getAdvance() {
		return advance;
	}

	/** True when the font has no glyph for the code and .notdef stands in. */
	public boolean isMissing() {
		return missing;
	}
}
