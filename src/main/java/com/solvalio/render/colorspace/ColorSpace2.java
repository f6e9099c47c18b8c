package com.solvalio.render.colorspace;

import java.awt.Color;

/**
 * A PDF colour space: turns component values into an sRGB colour.
 */
public abstract class ColorSpace2 {

	/**
	 * @return the number of colour components of this space
	 */
	public abstract int getComponentCount();

	/**
	 * @return the colour as packed opaque ARGB (0xFFRRGGBB)
	 */
	public abstract int toRgb(float[] comps);

	public Color toColor(float[] comps) {
		// The alpha bits are honoured; toRgb sets them to 0xFF, so the colour is opaque.
		return new Color(toRgb(comps), true);
	}

	/**
	 * Packs values in 0..1 as opaque ARGB; values outside are clamped.
	 */
	protected static int pack(double r, double g, double b) {
		return 0xFF000000 | (toByte(r) << 16) | (toByte(g) << 8) | toByte(b);
	}

	static int toByte(double v) {
		if (v <= 0 || Double.isNaN(v))
			return 0;
		if (v >= 1)
			return 255;
		// Rounded to nearest: 0.5 gives 128.
		return (int) Math.round(v * 255);
	}

	/**
	 * CIE XYZ, relative to the given white point, to sRGB. The white point is mapped to D65 by
	 * scaling each axis.
	 */
	protected static int xyzToRgb(double x, double y, double z, float[] whitePoint) {
		// X is scaled by 0.9505 and Z by 1.089 while Y is kept, so the given white point lands on
		// D65.
		x = x / whitePoint[0] * 0.9505;
		y = y / whitePoint[1];
		z = z / whitePoint[2] * 1.089;
		double r = 3.2406 * x - 1.5372 * y - 0.4986 * z;
		double g = -0.9689 * x + 1.8758 * y + 0.0415 * z;
		double b = 0.0557 * x - 0.2040 * y + 1.0570 * z;
		return pack(gamma(r), gamma(g), gamma(b));
	}

	private static double gamma(double v) {
		// sRGB encoding, e.g. 0.18 becomes about 0.46. Negative values stay negative and clamp to
		// 0 in pack.
		if (v <= 0.0031308)
			return 12.92 * v;
		return 1.055 * Math.pow(v, 1 / 2.4) - 0.055;
	}
}
