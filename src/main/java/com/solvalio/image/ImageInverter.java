/*
 * Reduces any image to one bit per pixel: it converts to gray into a two-color binary image, then
 * copies the raw bits into a second binary image with the palette reversed and complements every
 * byte.
 */
package com.solvalio.image;

import java.awt.RenderingHints;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorConvertOp;
import java.awt.image.DataBufferByte;
import java.awt.image.IndexColorModel;

/**
 * Filters the image and converts it into a bitonal image 
 */
public class ImageInverter extends BaseImageFilter {
	public BufferedImage invert(BufferedImage src) {
		// Palette for the gray step: index 0 black, index 1 white.
		byte[] zeroes = { 0x00, (byte) 0xff };
		IndexColorModel cm = new IndexColorModel(1, 2, zeroes, zeroes, zeroes);
		BufferedImage gray = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_BYTE_BINARY, cm);

		ColorSpace inputCS = src.getColorModel().getColorSpace();
		ColorSpace outputCS = ColorSpace.getInstance(ColorSpace.CS_GRAY);
		RenderingHints hints = new RenderingHints(RenderingHints.KEY_COLOR_RENDERING,
				RenderingHints.VALUE_COLOR_RENDER_QUALITY);
		ColorConvertOp op = new ColorConvertOp(inputCS, outputCS, hints);

		// Convert color space
		BufferedImage csDst = op.filter(src, gray);

		// Convert to B/W
		cm = new IndexColorModel(1, 2, new byte[] { (byte) 0xff, 0x00 }, new byte[] { (byte) 0xff, 0x00 },
				new byte[] { (byte) 0xff, 0x00 });
		BufferedImage bw = new BufferedImage(csDst.getWidth(), csDst.getHeight(), BufferedImage.TYPE_BYTE_BINARY, cm);
		// Copies the sample bits, not colors, so each pixel keeps its index under the reversed
		// palette.
		bw.setData(csDst.getData());

		// This array backs the raster, so complementing it changes bw in place.
		byte[] bitmap = ((DataBufferByte) bw.getRaster().getDataBuffer()).getData();

		for (int a = 0; a < bitmap.length; a++) {
			// Pixels that were black in the gray step now hold bit 1, which the reversed palette
			// draws black.
			bitmap[a] = (byte) ~bitmap[a];
		}

		return bw;
	}
}
