package com.solvalio.image2;

import com.solvalio.logging.Log;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.stream.ObjectUtils;
import com.solvalio.render.colorspace.ColorSpace2;
import com.solvalio.render.image2.PdfImage;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

/**
 * Base of the decoders that turn an image stream's samples into an image. A subclass decodes at a
 * given size under either name, getScaledImage or decodeScaled.
 */
public abstract class ImageFilter extends PdfImage {
	/** The image stream (both names are the same stream) */
	protected PdfStream stream, imageStream;

	protected ImageFilter(PdfStream stream) {
		this.stream = stream;
		// Both fields start as the same stream; assigning one later does not change the other.
		this.imageStream = stream;
	}

	public PdfStream getStream() {
		return stream;
	}

	public int getWidth() {
		return dimension("Width");
	}

	public int getHeight() {
		return dimension("Height");
	}

	private int dimension(String key) {
		try {
			// A PDFException while reading the entry gives 0 instead of failing.
			return ObjectUtils.toInt(stream.get(key));
		} catch (PDFException e) {
			return 0;
		}
	}

	/**
	 * @return the colour space the samples are in, null when the image has none of its own
	 */
	public ColorSpace2 getColorSpace2() {
		return null;
	}

	/**
	 * These two call each other; a subclass must override at least one, or decoding recurses until
	 * StackOverflowError.
	 */
	protected BufferedImage getScaledImage(int width, int height) throws PDFException {
		return decodeScaled(width, height);
	}

	public BufferedImage decodeScaled(int width, int height) throws PDFException {
		return getScaledImage(width, height);
	}

	/**
	 * Decodes the image at the given size. An image that cannot be decoded paints nothing: the result
	 * is then transparent.
	 */
	protected BufferedImage renderImage(int width, int height) {
		try {
			return getScaledImage(width, height);
		} catch (PDFException | RuntimeException e) {
			// A StackOverflowError is an Error, not caught here.
			Log.error(e);
			// BufferedImage rejects sizes below 1, so each size is at least 1.
			return new BufferedImage(Math.max(1, width), Math.max(1, height), BufferedImage.TYPE_INT_ARGB);
		}
	}

	protected BufferedImage createImage(int width, int height) {
		return renderImage(width, height);
	}

	/**
	 * @return the /Decode array as numbers, or null when there is none
	 */
	protected static double[] readDecodeRanges(PdfArray decode) throws PDFException {
		if (decode == null)
			return null;
		double[] ranges = new double[decode.size()];
		for (int i = 0; i < ranges.length; i++)
			ranges[i] = ObjectUtils.toDouble(decode.getResolved(i));
		return ranges;
	}

	protected static double[] getDecodeArray(PdfArray decode) throws PDFException {
		return readDecodeRanges(decode);
	}

	/**
	 * Maps the first bands of the samples through the decode ranges (each pair dmin, dmax), back to
	 * samples of bpc bits.
	 */
	protected static Raster applyDecode(Raster r, double[] decode, int bands, int bpc) {
		// A missing or too short array leaves the raster unchanged and returns the same object.
		if (decode == null || decode.length < 2 * bands)
			return r;
		WritableRaster out = r.createCompatibleWritableRaster();
		// The copy keeps the bands past the first bands as they were.
		out.setRect(r);
		int max = (1 << bpc) - 1;
		int[] px = new int[r.getNumBands()];
		for (int y = 0; y < out.getHeight(); y++) {
			for (int x = 0; x < out.getWidth(); x++) {
				out.getPixel(x, y, px);
				for (int b = 0; b < bands; b++) {
					// For bpc 8 and the pair [1 0], sample 0 gives 255 and sample 255 gives 0.
					double v = (decode[2 * b] + px[b] * (decode[2 * b + 1] - decode[2 * b]) / max) * max;
					px[b] = (int) Math.max(0, Math.min(max, Math.round(v)));
				}
				out.setPixel(x, y, px);
			}
		}
		return out;
	}

	/**
	 * Unpacks samples of bpc bits (rows start on a byte) into one array per component, in row order.
	 * Data that ends early leaves the remaining samples at zero.
	 */
	protected static int[][] splitComponents(byte[] bits, int width, int height, int numComponents, int bpc) {
		int[][] comps = new int[numComponents][width * height];
		// Rows are padded to whole bytes: width 5, 3 components at 1 bit is 15 bits, a stride of 2
		// bytes. Long keeps large rows from overflowing.
		long stride = ((long) width * numComponents * bpc + 7) / 8;
		int mask = (1 << bpc) - 1;
		for (int y = 0; y < height; y++) {
			long bitPos = y * stride * 8;
			for (int x = 0; x < width; x++) {
				for (int c = 0; c < numComponents; c++, bitPos += bpc) {
					int byteIndex = (int) (bitPos >> 3);
					// Reading stops at the first sample past the end of the data.
					if (byteIndex + (bpc + 7) / 8 > bits.length)
						return comps;
					int v;
					// 16 bits are read as two big-endian bytes; below 8, a sample stays within one
					// byte for bpc 1, 2 and 4.
					if (bpc == 16)
						v = ((bits[byteIndex] & 0xFF) << 8) | (bits[byteIndex + 1] & 0xFF);
					else
						v = ((bits[byteIndex] & 0xFF) >> (8 - bpc - (int) (bitPos & 7))) & mask;
					comps[c][y * width + x] = v;
				}
			}
		}
		return comps;
	}
}
