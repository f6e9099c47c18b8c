package com.solvalio.pdf.scaling;

/**
 * Pixels packed as 0xRRGGBB ints, row by row.
 */
public class IntImageData {
	final int[] pixels;
	final int width, height;
	/** Bits of each colour channel */
	final int bits;

	private IntImageData(int[] pixels, int width, int height, int bits) {
		this.pixels = pixels;
		this.width = width;
		this.height = height;
		this.bits = bits;
	}

	public static IntImageData create(int[] pixels, int width, int height, int bits) {
		return new IntImageData(pixels, width, height, bits);
	}
}
