package com.solvalio.pdf.imaging;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.graphics.ImageSource;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

/**
 * Builds indexed images from one-component samples.
 */
public class IndexedImageFactory {
	/**
	 * Picks the nearest sample for each pixel of a width x height image and colours it through the
	 * palette (one entry per sample value).
	 */
	public static BufferedImage createSubsampled(ImageSource source, int width, int height, byte[] reds, byte[] greens,
			byte[] blues) throws PDFException {
		Raster samples = source.getImage().getRaster();
		int sw = source.getWidth(), sh = source.getHeight();
		// Palette size is reds.length, so greens and blues need at least that many entries.
		IndexColorModel cm = new IndexColorModel(8, reds.length, reds, greens, blues);
		BufferedImage out = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_INDEXED, cm);
		WritableRaster raster = out.getRaster();
		int[] row = new int[width];
		for (int y = 0; y < height; y++) {
			// Takes the sample under each output pixel's centre: for sh 100 and height 50, output
			// row 0 reads source row 1.
			int sy = (int) ((y + 0.5) * sh / height);
			for (int x = 0; x < width; x++)
				row[x] = samples.getSample((int) ((x + 0.5) * sw / width), sy, 0);
			raster.setSamples(0, y, width, 1, 0, row);
		}
		return out;
	}
}
