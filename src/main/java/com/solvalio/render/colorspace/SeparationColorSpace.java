/*
 * Converts one tint to sRGB. The tint transform maps it to components of the alternate space,
 * which packs the colour; the colorant name is only kept for getColorant.
 */
package com.solvalio.render.colorspace;

import com.solvalio.render.function.ShadingFunction;

/**
 * Separation: one tint, turned into the alternate space by the tint transform.
 */
public class SeparationColorSpace extends ColorSpace2 {
	private String colorant;
	private ColorSpace2 alternate;
	private ShadingFunction tintTransform;

	public SeparationColorSpace(String colorant, ColorSpace2 alternate, ShadingFunction tintTransform) {
		this.colorant = colorant;
		this.alternate = alternate;
		this.tintTransform = tintTransform;
	}

	public String getColorant() {
		return colorant;
	}

	public int getComponentCount() {
		return 1;
	}

	public int toRgb(float[] comps) {
		return alternate.toRgb(tintTransform.evaluate(comps));
	}
}
