/*
 * Converts n colorant tints to sRGB in two steps. The tint transform maps the tints to components
 * of the alternate space, and that space's toRgb packs the colour.
 */
package com.solvalio.render.colorspace;

import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.render.function.ShadingFunction;

/**
 * DeviceN: n colorants, turned into the alternate space by the tint transform.
 */
public class DeviceNColorSpace extends ColorSpace2 {
	private int count;
	private ColorSpace2 alternate;
	private ShadingFunction tintTransform;

	public DeviceNColorSpace(PdfArray colorants, ColorSpace2 alternate, ShadingFunction tintTransform) {
		// Only the number of colorants is kept; their names are not stored.
		this.count = colorants.size();
		this.alternate = alternate;
		this.tintTransform = tintTransform;
	}

	public int getComponentCount() {
		return count;
	}

	public int toRgb(float[] comps) {
		return alternate.toRgb(tintTransform.evaluate(comps));
	}
}
