package com.solvalio.render.colorspace;

/**
 * CIE L*a*b* with the given white point; a* and b* are clamped to their ranges.
 */
public class LabColorSpace extends ColorSpace2 {
	private float[] whitePoint;
	private float[] rangeA = { -100, 100 };
	private float[] rangeB = { -100, 100 };

	public LabColorSpace(float[] whitePoint, float[] blackPoint, float[] rangeA, float[] rangeB) {
		this.whitePoint = whitePoint;
		if (rangeA != null)
			this.rangeA = rangeA;
		if (rangeB != null)
			this.rangeB = rangeB;
	}

	/**
	 * @return the decode ranges of image samples when the image has none: L* 0..100, then /Range
	 */
	public double[] getDefaultRanges() {
		// With no /Range this gives 0, 100, -100, 100, -100, 100.
		return new double[] { 0, 100, rangeA[0], rangeA[1], rangeB[0], rangeB[1] };
	}

	public int getComponentCount() {
		return 3;
	}

	public int toRgb(float[] comps) {
		double l = Math.max(0, Math.min(100, comps[0]));
		double a = Math.max(rangeA[0], Math.min(rangeA[1], comps[1]));
		double b = Math.max(rangeB[0], Math.min(rangeB[1], comps[2]));
		// Inverse of the L*a*b* encoding. L = 100 with a = b = 0 gives m = 1, so XYZ equals the
		// white point, which maps to white.
		double m = (l + 16) / 116;
		double x = whitePoint[0] * g(m + a / 500);
		double y = whitePoint[1] * g(m);
		double z = whitePoint[2] * g(m - b / 200);
		return xyzToRgb(x, y, z, whitePoint);
	}

	private static double g(double x) {
		// Cube above 6/29, a straight line below it. 108/841 is 3 * (6/29)^2, so the two pieces
		// meet.
		return x >= 6.0 / 29 ? x * x * x : 108.0 / 841 * (x - 4.0 / 29);
	}
}
