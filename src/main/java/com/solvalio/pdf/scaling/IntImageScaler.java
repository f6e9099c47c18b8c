package com.solvalio.pdf.scaling;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

/**
 * Reduces an image by averaging the source pixels that each target pixel covers.
 */
public class IntImageScaler {
	/**
	 * @param hasAlpha true for an ARGB result (opaque) that a mask can be applied to
	 */
	public static BufferedImage scale(IntImageData src, int width, int height, boolean hasAlpha) {
		BufferedImage out = new BufferedImage(width, height, hasAlpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
		int[] dst = ((DataBufferInt) out.getRaster().getDataBuffer()).getData();
		int mask = (1 << src.bits) - 1;
		for (int ty = 0; ty < height; ty++) {
			int y0 = (int) ((long) ty * src.height / height), y1 = Math.max(y0 + 1, (int) ((long) (ty + 1) * src.height / height));
			for (int tx = 0; tx < width; tx++) {
				int x0 = (int) ((long) tx * src.width / width), x1 = Math.max(x0 + 1, (int) ((long) (tx + 1) * src.width / width));
				long r = 0, g = 0, b = 0;
				for (int y = y0; y < y1; y++) {
					for (int x = x0; x < x1; x++) {
						int p = src.pixels[y * src.width + x];
						r += (p >> 2 * src.bits) & mask;
						g += (p >> src.bits) & mask;
						b += p & mask;
					}
				}
				long n = (long) (y1 - y0) * (x1 - x0);
				dst[ty * width + tx] = 0xFF000000 | (int) (r / n) << 16 | (int) (g / n) << 8 | (int) (b / n);
			}
		}
		return out;
	}
}
