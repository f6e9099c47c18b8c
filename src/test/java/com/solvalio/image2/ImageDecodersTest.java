/*
 * Decodes small PDF image streams, built with stream, ints and rgb, and checks pixel colours and
 * alpha. RasterConverter covers raw samples, Decode arrays, 4- and 16-bit samples, colour-key,
 * stencil and soft masks, and Matte. Other cases cover stencil masks, CCITT Group 4, a JBIG2 MMR
 * generic region and JPX. The Group 4 data comes from the JDK's TIFF writer and is compared pixel
 * by pixel with the source picture.
 */
package com.solvalio.image2;

import static org.junit.jupiter.api.Assertions.*;

import com.solvalio.image.Jpeg2000Writer;
import com.solvalio.pdf.objects.PDFDictionary;
import com.solvalio.pdf.objects.PDFName;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfInteger;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.render.colorspace.DeviceGrayColorSpace;
import com.solvalio.render.colorspace.DeviceRGBColorSpace;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.stream.MemoryCacheImageOutputStream;

import org.junit.jupiter.api.Test;

class ImageDecodersTest {

	/**
	 * Entries come as key/value pairs: an Integer becomes PdfInteger, a String becomes a PDFName,
	 * and any other value must already be a PdfObject.
	 */
	static PdfStream stream(byte[] data, Object... entries) {
		PdfStream s = new PdfStream();
		s.setRawData(data);
		for (int i = 0; i < entries.length; i += 2) {
			Object v = entries[i + 1];
			s.put((String) entries[i], v instanceof Integer ? new PdfInteger((Integer) v)
					: v instanceof String ? new PDFName((String) v) : (PdfObject) v);
		}
		return s;
	}

	static PdfArray ints(int... values) {
		PdfArray a = new PdfArray();
		for (int v : values)
			a.addElement(new PdfInteger(v));
		return a;
	}

	/**
	 * A 2x1 8-bit DeviceRGB image with a red pixel and then a blue one. Any extra pairs are
	 * appended after the base entries.
	 */
	static PdfStream rgb(Object... more) {
		byte[] px = { (byte) 255, 0, 0, 0, 0, (byte) 255 };
		Object[] e = { "Width", 2, "Height", 1, "BitsPerComponent", 8, "ColorSpace", "DeviceRGB" };
		Object[] all = new Object[e.length + more.length];
		System.arraycopy(e, 0, all, 0, e.length);
		System.arraycopy(more, 0, all, e.length, more.length);
		return stream(px, all);
	}

	@Test
	void rawSamplesThroughDecodeArray() throws Exception {
		// Decode [1 0 ...] inverts each component, so red (255,0,0) turns cyan and blue turns
		// yellow.
		RasterConverter rc = new RasterConverter(rgb("Decode", ints(1, 0, 1, 0, 1, 0)), DeviceRGBColorSpace.getInstance(), null);
		BufferedImage img = rc.getImage();
		assertEquals(0x00FFFF, img.getRGB(0, 0) & 0xFFFFFF);
		assertEquals(0xFFFF00, img.getRGB(1, 0) & 0xFFFFFF);
		// The encoded data is Base64 that ImageIO can read back at the same width.
		BufferedImage svg = ImageIO.read(new ByteArrayInputStream(java.util.Base64.getDecoder().decode(rc.getEncodedData())));
		assertEquals(2, svg.getWidth());
	}

	@Test
	void fourAndSixteenBitSamplesUnpack() throws Exception {
		// The bytes F0 00 F0 hold the 4-bit samples 15,0,0 and 0,15,0, which decode to red and
		// green.
		PdfStream s = stream(new byte[] { (byte) 0xF0, 0, (byte) 0xF0 }, "Width", 2, "Height", 1, "BitsPerComponent", 4);
		BufferedImage img = new RasterConverter(s, DeviceRGBColorSpace.getInstance(), null).getImage();
		assertEquals(0xFF0000, img.getRGB(0, 0) & 0xFFFFFF);
		assertEquals(0x00FF00, img.getRGB(1, 0) & 0xFFFFFF);
		// 16-bit gray uses the high byte: FFFF gives white and 8000 gives 128.
		s = stream(new byte[] { (byte) 0xFF, (byte) 0xFF, (byte) 0x80, 0 }, "Width", 2, "Height", 1, "BitsPerComponent", 16);
		img = new RasterConverter(s, DeviceGrayColorSpace.getInstance(), null).getImage();
		assertEquals(0xFFFFFF, img.getRGB(0, 0) & 0xFFFFFF);
		assertEquals(128, img.getRGB(1, 0) & 0xFF);
	}

	@Test
	void colourKeyMaskHidesMatchingPixels() throws Exception {
		// Key ranges R 250..255, G 0..5, B 0..5. Red falls inside all three and turns transparent;
		// blue's 255 is outside 0..5, so it stays opaque.
		PdfStream s = rgb("Mask", ints(250, 255, 0, 5, 0, 5));
		BufferedImage img = new RasterConverter(s, DeviceRGBColorSpace.getInstance(),
				new ImageMask(s, false, DeviceRGBColorSpace.getInstance())).getImage();
		assertEquals(0, img.getRGB(0, 0) >>> 24);
		assertEquals(0xFF0000FF, img.getRGB(1, 0));
	}

	@Test
	void stencilAndSoftMasksGiveAlpha() throws Exception {
		// 1-bit gray image, 8 pixels: 10101010
		PdfStream stencil = stream(new byte[] { (byte) 0xF0 }, "Width", 8, "Height", 1, "BitsPerComponent", 1, "ImageMask", "true");
		// The stencil 0xF0 masks pixels 0 to 3 with sample 1 and pixels 4 to 7 with sample 0.
		PdfStream s = stream(new byte[] { (byte) 0xAA }, "Width", 8, "Height", 1, "BitsPerComponent", 1, "ColorSpace",
				"DeviceGray", "Mask", stencil);
		BufferedImage img = new RasterConverter(s, DeviceGrayColorSpace.getInstance(),
				new ImageMask(s, false, DeviceGrayColorSpace.getInstance())).getImage();
		assertEquals(0xFFFFFF, img.getRGB(0, 0) & 0xFFFFFF);
		assertEquals(0, img.getRGB(1, 0) & 0xFFFFFF);
		assertEquals(0, img.getRGB(2, 0) >>> 24, "mask sample 1 hides");
		assertEquals(255, img.getRGB(6, 0) >>> 24, "mask sample 0 paints");

		// The soft mask's gray values 0 and 128 become the alpha of the two pixels.
		PdfStream soft = stream(new byte[] { 0, (byte) 128 }, "Width", 2, "Height", 1, "BitsPerComponent", 8, "ColorSpace",
				"DeviceGray");
		PdfStream t = rgb("SMask", soft);
		img = new RasterConverter(t, DeviceRGBColorSpace.getInstance(), new ImageMask(t, true, DeviceRGBColorSpace.getInstance()))
				.getImage();
		assertEquals(0, img.getRGB(0, 0) >>> 24);
		assertEquals(128, img.getRGB(1, 0) >>> 24, 1);
	}

	@Test
	void softMaskMatteUndoesPremultiplying() throws Exception {
		// With Matte black and alpha 128/255, the colour 64 is un-premultiplied to 64 * 255 / 128,
		// about 127.5, checked as 128 within 2.
		PdfArray matte = new PdfArray();
		for (int i = 0; i < 3; i++)
			matte.addElement(new PdfInteger(0));
		PdfStream soft = stream(new byte[] { (byte) 128 }, "Width", 1, "Height", 1, "BitsPerComponent", 8, "ColorSpace",
				"DeviceGray", "Matte", matte);
		PdfStream s = stream(new byte[] { 64, 64, 64 }, "Width", 1, "Height", 1, "BitsPerComponent", 8, "SMask", soft);
		BufferedImage img = new RasterConverter(s, DeviceRGBColorSpace.getInstance(), new ImageMask(s, true, DeviceRGBColorSpace.getInstance()))
				.getImage();
		assertEquals(128, img.getRGB(0, 0) >>> 24, 1);
		assertEquals(128, img.getRGB(0, 0) & 0xFF, 2);
	}

	@Test
	void imageMaskPaintsZeroSamples() throws Exception {
		// 0x0F sets pixels 0 to 3 to sample 0, which paints opaque black, and pixels 4 to 7 to
		// sample 1, which stays transparent. Decode [1 0] swaps these.
		PdfStream s = stream(new byte[] { (byte) 0x0F }, "Width", 8, "Height", 1, "ImageMask", "true");
		BufferedImage img = new com.solvalio.render.image2.StencilMaskImage(s).getImage();
		assertEquals(0xFF000000, img.getRGB(0, 0));
		assertEquals(0, img.getRGB(7, 0));
		s.put("Decode", ints(1, 0));
		assertEquals(0, new com.solvalio.render.image2.StencilMaskImage(s).getImage().getRGB(0, 0));
	}

	/** A 1-bit picture and its Group 4 coding, made with the JDK's TIFF writer */
	static BufferedImage picture() {
		// A white 40x12 picture with a black block at x 5 to 24 and y 2 to 7.
		BufferedImage img = new BufferedImage(40, 12, BufferedImage.TYPE_BYTE_BINARY);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 40, 12);
		g.setColor(Color.BLACK);
		g.fillRect(5, 2, 20, 6);
		g.dispose();
		return img;
	}

	static byte[] g4(BufferedImage img) throws Exception {
		// The image is written as a CCITT T.6 TIFF and then read back for tags 273 (StripOffsets)
		// and 279 (StripByteCounts). The first strip's raw bytes are the Group 4 data.
		ImageWriter w = jdk(ImageIO.getImageWritersByFormatName("tiff"));
		ImageWriteParam p = w.getDefaultWriteParam();
		p.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
		p.setCompressionType("CCITT T.6");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		MemoryCacheImageOutputStream ios = new MemoryCacheImageOutputStream(out);
		w.setOutput(ios);
		w.write(null, new IIOImage(img, null, null), p);
		ios.close();
		byte[] tiff = out.toByteArray();
		ImageReader r = jdk(ImageIO.getImageReadersByFormatName("tiff"));
		r.setInput(ImageIO.createImageInputStream(new ByteArrayInputStream(tiff)));
		TIFFDirectory dir = TIFFDirectory.createFromMetadata(r.getImageMetadata(0));
		int off = (int) dir.getTIFFField(273).getAsLong(0), len = (int) dir.getTIFFField(279).getAsLong(0);
		byte[] strip = new byte[len];
		System.arraycopy(tiff, off, strip, 0, len);
		return strip;
	}

	/** The JDK's own TIFF plug-in (another one may be registered too) */
	static <T> T jdk(java.util.Iterator<T> it) {
		// Loops until a com.sun plug-in turns up; it.next() throws if none is registered.
		while (true) {
			T t = it.next();
			if (t.getClass().getName().startsWith("com.sun."))
				return t;
		}
	}

	/**
	 * Compares only RGB, ignoring alpha, over the expected image's size.
	 */
	static void assertSameBlack(BufferedImage expected, BufferedImage actual) {
		for (int y = 0; y < expected.getHeight(); y++)
			for (int x = 0; x < expected.getWidth(); x++)
				assertEquals(expected.getRGB(x, y) & 0xFFFFFF, actual.getRGB(x, y) & 0xFFFFFF, "at " + x + "," + y);
	}

	@Test
	void ccittImageDecodes() throws Exception {
		BufferedImage src = picture();
		PDFDictionary parms = new PDFDictionary();
		// K -1 selects pure two-dimensional Group 4 coding. Columns and Rows match the picture.
		parms.put("K", new PdfInteger(-1));
		parms.put("Columns", new PdfInteger(40));
		parms.put("Rows", new PdfInteger(12));
		PdfStream s = stream(g4(src), "Width", 40, "Height", 12, "BitsPerComponent", 1, "ColorSpace", "DeviceGray", "Filter",
				"CCITTFaxDecode", "DecodeParms", parms);
		assertSameBlack(src, new FlateImageDecoder(s, null).getImage());
	}

	@Test
	void jbig2GenericRegionDecodes() throws Exception {
		BufferedImage src = picture();
		byte[] mmr = g4(src);
		ByteArrayOutputStream seg = new ByteArrayOutputStream();
		// page information (type 48), immediate lossless generic region (type 39) coded with MMR
		segment(seg, 0, 48, new byte[] { 0, 0, 0, 40, 0, 0, 0, 12, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 });
		ByteArrayOutputStream region = new ByteArrayOutputStream();
		// The 17 region-information bytes are width 40, height 12, x 0, y 0 and operator 0. They
		// are followed by generic-region flag 1, which selects MMR.
		region.write(new byte[] { 0, 0, 0, 40, 0, 0, 0, 12, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1 });
		region.write(mmr);
		region.write(new byte[] { 0, 0, 0x10, 0x01 });
		segment(seg, 1, 39, region.toByteArray());
		PdfStream s = stream(seg.toByteArray(), "Width", 40, "Height", 12, "BitsPerComponent", 1, "Filter", "JBIG2Decode");
		Jbig2ImageDecoder d = Jbig2ImageDecoder.create(s);
		// Rows are 5 bytes wide (40 / 8). Byte 0 of row 2 covers x 0 to 7, and black from x 5
		// gives bits 00000111.
		assertEquals(0x07, d.getData()[2 * 5] & 0xFF, "row 2: black from x 5 (1 = black)");
		assertSameBlack(src, d.getImage());
	}

	private static void segment(ByteArrayOutputStream out, int number, int type, byte[] data) throws Exception {
		// The segment number sits in the low byte, then come the type, no referred-to segments and
		// page 1. Only two length bytes are set, so data must stay below 65536 bytes.
		out.write(new byte[] { 0, 0, 0, (byte) number, (byte) type, 0, 1 });
		out.write(new byte[] { 0, 0, (byte) (data.length >> 8), (byte) data.length });
		out.write(data);
	}

	@Test
	void jpxDecodes() throws Exception {
		// A solid blue 40x30 image, coded by Jpeg2000Writer at 72 dpi with quality 1f.
		BufferedImage src = new BufferedImage(40, 30, BufferedImage.TYPE_3BYTE_BGR);
		Graphics2D g = src.createGraphics();
		g.setColor(Color.BLUE);
		g.fillRect(0, 0, 40, 30);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Jpeg2000Writer.writeJpeg2000(out, src, 72, 72, 1f);
		PdfStream s = stream(out.toByteArray(), "Width", 40, "Height", 30, "Filter", "JPXDecode");
		Color c = new Color(new JpxImageDecoder(s, DeviceRGBColorSpace.getInstance(), null).getImage().getRGB(8, 4));
		// Checked within bounds rather than exactly, since the decoded colour may differ slightly.
		assertTrue(c.getBlue() > 240 && c.getRed() < 15, c.toString());
	}
}
