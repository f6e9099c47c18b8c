/*
 * Decodes JPEG data through the project's readers: a four-channel CMYK JPEG through JpegImage with
 * DeviceCMYK and through JpegRasterReader, checked against a reader from ImageReaderPool. It also
 * checks that inline-image JPEG data ends at the EOI marker without taking the bytes after it.
 */
package com.solvalio.image2;

import static org.junit.jupiter.api.Assertions.*;

import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.render.colorspace.DeviceCMYKColorSpace;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.junit.jupiter.api.Test;

class JpegImageTest {

	/**
	 * Writes a 24x16 JPEG with ImageIO: columns 0 to 11 in left and the rest in right.
	 */
	static byte[] jpeg(int type, Color left, Color right) throws Exception {
		BufferedImage img = new BufferedImage(24, 16, type);
		for (int y = 0; y < 16; y++)
			for (int x = 0; x < 24; x++)
				img.setRGB(x, y, (x < 12 ? left : right).getRGB());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "jpeg", out);
		return out.toByteArray();
	}

	static PdfStream dct(byte[] data, String cs) {
		return ImageDecodersTest.stream(data, "Width", 24, "Height", 16, "BitsPerComponent", 8, "ColorSpace", cs, "Filter",
				"DCTDecode");
	}

	@Test
	void cmykJpegDecodesThroughDeviceCmyk() throws Exception {
		// A bare four-band raster with no colour model. The left half has only its first channel
		// at 255 (full cyan) and the right half is all zero (white).
		WritableRaster src = Raster.createInterleavedRaster(DataBuffer.TYPE_BYTE, 24, 16, 4, null);
		for (int y = 0; y < 16; y++)
			for (int x = 0; x < 24; x++)
				src.setPixel(x, y, new int[] { x < 12 ? 255 : 0, 0, 0, 0 });
		ImageWriter w = ImageIO.getImageWritersByFormatName("jpeg").next();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageOutputStream ios = ImageIO.createImageOutputStream(out);
		w.setOutput(ios);
		w.write(null, new IIOImage(src, null, null), null);
		ios.close();
		byte[] data = out.toByteArray();

		BufferedImage img = new JpegImage(dct(data, "DeviceCMYK"), DeviceCMYKColorSpace.getInstance()).getImage();
		Color cyan = new Color(img.getRGB(3, 8)), white = new Color(img.getRGB(20, 8));
		// JPEG is lossy, so the colours are checked against thresholds.
		assertTrue(cyan.getRed() < 20 && cyan.getGreen() > 235 && cyan.getBlue() > 235, cyan.toString());
		assertTrue(white.getRed() > 235 && white.getGreen() > 235 && white.getBlue() > 235, white.toString());

		// The raw samples must match exactly what the pooled ImageReader returns for the same
		// bytes. The reader is released back to the pool afterwards.
		Raster ours = new JpegRasterReader().readRaster(dct(data, "DeviceCMYK"), "DCTDecode");
		ImageReader ir = ImageReaderPool.acquire();
		ir.setInput(ImageIO.createImageInputStream(new ByteArrayInputStream(data)));
		Raster ref = ir.readRaster(0, null);
		ImageReaderPool.release(ir);
		assertEquals(4, ours.getNumBands());
		assertArrayEquals(ref.getPixels(0, 0, 24, 16, (int[]) null), ours.getPixels(0, 0, 24, 16, (int[]) null));
	}

	@Test
	void inlineDataEndsAtEoi() throws Exception {
		byte[] data = jpeg(BufferedImage.TYPE_BYTE_GRAY, Color.BLACK, Color.WHITE);
		// "\nEI" after the data mimics the end of an inline image.
		byte[] inline = Arrays.copyOf(data, data.length + 3);
		inline[data.length] = '\n';
		inline[data.length + 1] = 'E';
		inline[data.length + 2] = 'I';
		ByteArrayInputStream in = new ByteArrayInputStream(inline);
		assertArrayEquals(data, JpegHeaderParser.readJpegData(in));
		// The reader stops right after EOI, so the following '\n' is still unread.
		assertEquals('\n', in.read());
		assertEquals(-1, JpegHeaderParser.getColorTransform(new ByteArrayInputStream(data)));
	}
}
