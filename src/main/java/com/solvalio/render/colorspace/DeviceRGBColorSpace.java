/*
 * Packs red, green and blue into opaque sRGB, clamping each to 0..1 and scaling it to 0..255.
 * getInstance returns one shared instance.
 */
package com.solvalio.render.colorspace;

/**
 * DeviceRGB: red, green and blue in 0..1.
 */
public class DeviceRGBColorSpace extends ColorSpace2 {
	private static final DeviceRGBColorSpace INSTANCE = new DeviceRGBColorSpace();

	public static DeviceRGBColorSpace getInstance() {
		return INSTANCE;
	}

	public int getComponentCount() {
		return 3;
	}

	public int toRgb(float[] comps) {
		return pack(comps[0], comps[1], comps[2]);
	}
}
