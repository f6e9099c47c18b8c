/*
 * Repeats the gray level as red, green and blue. Pack clamps it to 0..1, so 0.5 gives 0xFF808080.
 */
package com.solvalio.render.colorspace;

/**
 * DeviceGray: one component, 0 black to 1 white.
 */
public class DeviceGrayColorSpace extends ColorSpace2 {
	private static final DeviceGrayColorSpace INSTANCE = new DeviceGrayColorSpace();

	public static DeviceGrayColorSpace getInstance() {
		return INSTANCE;
	}

	public int getComponentCount() {
		return 1;
	}

	public int toRgb(float[] comps) {
		return pack(comps[0], comps[0], comps[0]);
	}
}
