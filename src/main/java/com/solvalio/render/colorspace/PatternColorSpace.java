package com.solvalio.render.colorspace;

/**
 * Pattern: colours come from a pattern; an uncoloured pattern takes its colour from the
 * underlying space.
 */
public class PatternColorSpace extends ColorSpace2 {
	private ColorSpace2 base;

	public PatternColorSpace(ColorSpace2 base) {
		this.base = base;
	}

	public ColorSpace2 getBase() {
		return base;
	}

	public int getComponentCount() {
		// Without a base there are no components.
		return base == null ? 0 : base.getComponentCount();
	}

	public int toRgb(float[] comps) {
		// Opaque black when no base supplies a colour.
		return base == null ? 0xFF000000 : base.toRgb(comps);
	}
}
