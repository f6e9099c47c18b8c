package com.solvalio.pdf.scaling;

import java.awt.image.BufferedImage;

/**
 * Reduces a blue-green-red byte image by averaging, as IntImageScaler does.
 */
public class ByteImageScaler {
	public static BufferedImage scale(ByteImageData src, int width, int height, boolean hasAlpha) {
		int[] pixels = new int[src.width * src.height];
		for (int i = 0, p = 0; i < pixels.length; i++, p += 3)
			pixels[i] = (src.data[p + 2] & 0xFF) << 16 | (src.data[p + 1] & 0xFF) << 8 | (src.data[p] & 0xFF);
		return IntImageScaler.scale(IntImageData.create(pixels, src.width, src.height, 8), width, height, hasAlpha);
	}
}
