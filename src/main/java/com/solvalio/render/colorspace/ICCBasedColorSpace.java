/*
 * Converts colours through an embedded ICC profile. Each component is clamped to the range the
 * profile's space reports, converted with toRGB, and packed as opaque ARGB.
 */
package com.solvalio.render.colorspace;

import java.awt.color.ICC_ColorSpace;
import java.awt.color.ICC_Profile;

/**
 * ICCBased: components converted through the embedded profile.
 */
public class ICCBasedColorSpace extends ColorSpace2 {
	private ICC_ColorSpace iccSpace;

	public ICCBasedColorSpace(ICC_Profile profile) {
		iccSpace = new ICC_ColorSpace(profile);
	}

	public ICC_ColorSpace getICCColorSpace() {
		return iccSpace;
	}

	public int getComponentCount() {
		return iccSpace.getNumComponents();
	}

	public int toRgb(float[] comps) {
		// The count comes from the profile, not from comps, so comps must hold at least that many
		// values.
		float[] in = new float[iccSpace.getNumComponents()];
		for (int i = 0; i < in.length; i++)
			in[i] = Math.max(iccSpace.getMinValue(i), Math.min(iccSpace.getMaxValue(i), comps[i]));
		float[] rgb = iccSpace.toRGB(in);
		return pack(rgb[0], rgb[1], rgb[2]);
	}
}
