package com.solvalio.pdf.scaling;

/**
 * Pixels as blue, green, red bytes, row by row (the layout of TYPE_3BYTE_BGR).
 */
public class ByteImageData {
	final byte[] data;
	final int width, height;

	public ByteImageData(byte[] data, int width, int height) {
		this.data = data;
		this.width = width;
		this.height = height;
	}
}
