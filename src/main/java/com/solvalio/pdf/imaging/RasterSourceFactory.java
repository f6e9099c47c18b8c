/*
 * Wraps decoded sample data in an image source that reads it lazily. The first getImage call reads
 * the whole stream, closes it, unpacks each row's packed samples into an 8-bit-per-band raster and
 * caches the image for later calls.
 */
package com.solvalio.pdf.imaging;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.graphics.ImageSource;
import com.solvalio.pdf.stream.StreamUtils;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.WritableRaster;
import java.io.IOException;
import java.io.InputStream;

/**
 * Image sources that give the raw samples of decoded image data: each sample becomes one byte of
 * its band, unscaled (16-bit samples keep their high byte). One band reads as gray, three as RGB.
 */
public class RasterSourceFactory {

	public static ImageSource create(final InputStream samples, final int width, final int height, final int bpc,
			final int numComponents) {
		return new ImageSource() {
			private BufferedImage image;

			// Synchronized because the stream can be read only once; without it, two first callers
			// could both find image null and both read it.
			public synchronized BufferedImage getImage() throws PDFException {
				if (image == null)
					image = read();
				return image;
			}

			private BufferedImage read() throws PDFException {
				if (numComponents != 1 && numComponents != 3)
					throw new PDFException("Raw samples of " + numComponents + " components have no image type");
				byte[] bits;
				try {
					bits = StreamUtils.readFully(samples);
					samples.close();
				} catch (IOException e) {
					throw new PDFException("Error reading image samples.", e);
				}
				ColorSpace cs = ColorSpace.getInstance(numComponents == 1 ? ColorSpace.CS_GRAY : ColorSpace.CS_sRGB);
				int[] sizes = new int[numComponents];
				java.util.Arrays.fill(sizes, 8);
				ComponentColorModel cm = new ComponentColorModel(cs, sizes, false, false, Transparency.OPAQUE,
						DataBuffer.TYPE_BYTE);
				WritableRaster raster = cm.createCompatibleWritableRaster(width, height);
				// Each row starts on a byte boundary: width 5, one component and 1 bit give
				// (5+7)/8 = 1 byte per row. The long arithmetic keeps large images from
				// overflowing int.
				long stride = ((long) width * numComponents * bpc + 7) / 8;
				int mask = (1 << Math.min(bpc, 8)) - 1;
				int[] px = new int[numComponents];
				for (int y = 0; y < height; y++) {
					long bit = y * stride * 8;
					for (int x = 0; x < width; x++) {
						for (int c = 0; c < numComponents; c++, bit += bpc) {
							int i = (int) (bit >> 3);
							// Below 8 bits a sample is counted from the byte's top bit: bpc 2 at
							// bit offset 2 shifts by 8-2-2 = 4 and masks with 3. Bytes past the
							// end of the data read as 0.
							px[c] = i < bits.length ? bpc >= 8 ? bits[i] & 0xFF : ((bits[i] & 0xFF) >> (8 - bpc - (int) (bit & 7))) & mask : 0;
						}
						raster.setPixel(x, y, px);
					}
				}
				return new BufferedImage(cm, raster, false, null);
			}

			public int getWidth() {
				return width;
			}

			public int getHeight() {
				return height;
			}
		};
	}
}
