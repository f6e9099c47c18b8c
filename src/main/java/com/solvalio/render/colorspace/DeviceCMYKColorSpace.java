package com.solvalio.render.colorspace;

/**
 * DeviceCMYK: cyan, magenta, yellow and black in 0..1, converted without a profile.
 */
public class DeviceCMYKColorSpace extends ColorSpace2 {
	private static final DeviceCMYKColorSpace INSTANCE = new DeviceCMYKColorSpace();

	public static DeviceCMYKColorSpace getInstance() {
		return INSTANCE;
	}

	public int getComponentCount() {
		return 4;
	}

	/**
	 * @return null: DeviceCMYK has no ICC profile here, its colours come from toRgb
	 */
	public java.awt.color.ICC_ColorSpace getIccColorSpace() {
		return null;
	}

	public int toRgb(float[] comps) {
		double k = 1 - comps[3];
		// Each ink darkens its own channel and K darkens all three. e.g. C = 1, K = 0.5 gives R 0,
		// G and B 0.5.
		return pack((1 - comps[0]) * k, (1 - comps[1]) * k, (1 - comps[2]) * k);
	}
}
