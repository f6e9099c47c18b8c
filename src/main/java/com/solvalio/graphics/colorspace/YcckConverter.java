/*
 * Converts a YCCK raster to CMYK one row at a time. The first three bands go through a fixed-point
 * YCbCr-to-RGB transform and are inverted to CMY, while K passes through unchanged.
 */
package com.solvalio.graphics.colorspace;

import java.awt.image.Raster;
import java.awt.image.WritableRaster;

/**
 * Turns YCCK samples (YCbCr-coded CMY plus K) into CMYK samples.
 */
public class YcckConverter {
	public static Raster toCmyk(Raster ycck) {
		WritableRaster out = ycck.createCompatibleWritableRaster();
		int w = ycck.getWidth();
		int[] px = new int[4 * w];
		for (int y = 0; y < ycck.getHeight(); y++) {
			ycck.getPixels(ycck.getMinX(), ycck.getMinY() + y, w, 1, px);
			for (int i = 0; i < px.length; i += 4) {
				int yy = px[i], cb = px[i + 1] - 128, cr = px[i + 2] - 128;
				// Coefficients are 16.16 fixed point and +32768 rounds. Example: Y=128 with
				// Cb=Cr=128 gives offsets 0, so RGB is 128 each and CMY is 127.
				px[i] = 255 - clamp(yy + ((91881 * cr + 32768) >> 16));
				px[i + 1] = 255 - clamp(yy + ((-22554 * cb - 46802 * cr + 32768) >> 16));
				px[i + 2] = 255 - clamp(yy + ((116130 * cb + 32768) >> 16));
			}
			out.setPixels(0, y, w, 1, px);
		}
		return out;
	}

	private static int clamp(int v) {
		return v < 0 ? 0 : (v > 255 ? 255 : v);
	}
}
