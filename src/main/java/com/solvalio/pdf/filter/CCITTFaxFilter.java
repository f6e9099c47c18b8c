/*
 * Decodes CCITT fax data by buffering the whole input, wrapping it in a minimal in-memory TIFF,
 * and letting the JDK's TIFF ImageReader decompress it. createStream reads everything into memory
 * and hands it to decode. decode maps the decode parameters to TIFF compression and options,
 * builds the file with tiff and writeLE, and returns the raster's packed bytes, inverted when
 * BlackIs1 is true.
 */
package com.solvalio.pdf.filter;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PDFDictionary;
import com.solvalio.pdf.stream.ObjectUtils;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * CCITTFaxDecode (Group 3 one- and two-dimensional, Group 4). The data is wrapped in a one-strip
 * TIFF in memory and decoded by the JDK's TIFF reader; the result is one bit per pixel, rows
 * padded to whole bytes, 0 black unless BlackIs1 is true.
 */
public class CCITTFaxFilter {
	public static InputStream createStream(InputStream in, PDFDictionary parms, int width, int height) throws PDFException {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) >= 0)
				bos.write(buf, 0, n);
			return new ByteArrayInputStream(decode(bos.toByteArray(), parms, width, height));
		} catch (IOException e) {
			throw new PDFException("Error reading CCITT data: " + e.getMessage(), e);
		}
	}

	public static byte[] decode(byte[] data, PDFDictionary parms, int width, int height) throws PDFException {
		int k = 0;
		boolean blackIs1 = false, byteAlign = false;
		if (parms != null) {
			k = ObjectUtils.toIntOrDefault(parms.getObject("K"), 0);
			// The width argument is never used: Columns, defaulting to 1728, or 1728 without
			// parms, always replaces it.
			width = ObjectUtils.toIntOrDefault(parms.getObject("Columns"), 1728);
			height = ObjectUtils.toIntOrDefault(parms.getObject("Rows"), height);
			blackIs1 = ObjectUtils.toBoolean(parms.getObject("BlackIs1"), false);
			byteAlign = ObjectUtils.toBoolean(parms.getObject("EncodedByteAlign"), false);
		} else {
			width = 1728;
		}
		if (height <= 0)
			height = 1;
		// K below 0 selects Group 4 (TIFF compression 4); K of 0 or more selects Group 3, with
		// T4Options bit 0 set for K above 0 to allow two-dimensional coding.
		int compression = k < 0 ? 4 : 3;
		long options = k > 0 ? 1 : 0;
		if (byteAlign && compression == 3)
			options |= 4;

		byte[] tiff = tiff(data, width, height, compression, options);
		try {
			Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName("tiff");
			if (!readers.hasNext())
				throw new PDFException("No TIFF reader for CCITT data");
			ImageReader reader = readers.next();
			try (ImageInputStream iis = ImageIO.createImageInputStream(new ByteArrayInputStream(tiff))) {
				reader.setInput(iis);
				BufferedImage img = reader.read(0);
				byte[] bits = ((DataBufferByte) img.getRaster().getDataBuffer()).getData();
				// The reader gives a set bit as white (its palette is black, white), which is BlackIs1 false.
				if (blackIs1)
					for (int i = 0; i < bits.length; i++)
						bits[i] = (byte) ~bits[i];
				return bits;
			} finally {
				reader.dispose();
			}
		} catch (IOException e) {
			throw new PDFException("Error decoding CCITT data: " + e.getMessage(), e);
		}
	}

	/**
	 * A little-endian TIFF with one bilevel strip holding data.
	 */
	private static byte[] tiff(byte[] data, int width, int height, int compression, long options) {
		// Each entry is {tag, type, value}, where type 3 is SHORT and 4 is LONG; StripOffsets
		// (273) gets its real offset when written, and the last tag is T6Options (293) or
		// T4Options (292).
		int[][] tags = { { 256, 4, width }, { 257, 4, height }, { 258, 3, 1 }, { 259, 3, compression }, { 262, 3, 0 },
				{ 273, 4, 0 }, { 277, 3, 1 }, { 278, 4, height }, { 279, 4, data.length },
				{ compression == 4 ? 293 : 292, 4, (int) options } };
		// The IFD holds a 2-byte count, 12 bytes per entry and a 4-byte next-IFD offset; with 10
		// tags that is 126 bytes, so the strip starts at 8 + 126 = 134.
		int ifdSize = 2 + tags.length * 12 + 4;
		int dataOffset = 8 + ifdSize;
		ByteArrayOutputStream out = new ByteArrayOutputStream(dataOffset + data.length);
		writeLE(out, 0x002A4949, 4);
		writeLE(out, 8, 4);
		writeLE(out, tags.length, 2);
		for (int[] t : tags) {
			writeLE(out, t[0], 2);
			writeLE(out, t[1], 2);
			writeLE(out, 1, 4);
			int v = t[0] == 273 ? dataOffset : t[2];
			// SHORT values fill the first two bytes of the 4-byte value field, padded with two
			// zero bytes.
			writeLE(out, v, t[1] == 3 ? 2 : 4);
			if (t[1] == 3)
				writeLE(out, 0, 2);
		}
		writeLE(out, 0, 4);
		out.write(data, 0, data.length);
		return out.toByteArray();
	}

	private static void writeLE(ByteArrayOutputStream out, int v, int n) {
		for (int i = 0; i < n; i++)
			out.write(v >> (8 * i));
	}
}
