package com.solvalio.image;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

class ImageWritersTest {

	private static BufferedImage picture() {
		BufferedImage img = new BufferedImage(40, 30, BufferedImage.TYPE_3BYTE_BGR);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 40, 30);
		g.setColor(Color.RED);
		g.fillRect(0, 0, 20, 30);
		g.dispose();
		return img;
	}

	@Test
	void jpegKeepsSizeColourAndDensity() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		JpegWriter.writeJpegWithDensity(out, picture(), 150, 72, 0.9f);
		ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(out.toByteArray()));
		ImageReader reader = ImageIO.getImageReaders(in).next();
		reader.setInput(in);
		BufferedImage back = reader.read(0);
		assertEquals(40, back.getWidth());
		Color c = new Color(back.getRGB(5, 15));
		assertTrue(c.getRed() > 200 && c.getGreen() < 60, "red half: " + c);
		Element jfif = (Element) ((Element) reader.getImageMetadata(0).getAsTree("javax_imageio_jpeg_image_1.0"))
				.getElementsByTagName("app0JFIF").item(0);
		assertEquals("150", jfif.getAttribute("Xdensity"));
		assertEquals("72", jfif.getAttribute("Ydensity"));
		assertEquals("1", jfif.getAttribute("resUnits"));
	}

	@Test
	void pngKeepsDensity() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PngWriter.write(out, picture(), 150, 300);
		ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(out.toByteArray()));
		ImageReader reader = ImageIO.getImageReaders(in).next();
		reader.setInput(in);
		assertEquals(Color.RED.getRGB(), reader.read(0).getRGB(5, 15));
		Element phys = (Element) ((Element) reader.getImageMetadata(0).getAsTree("javax_imageio_png_1.0"))
				.getElementsByTagName("pHYs").item(0);
		assertEquals("5906", phys.getAttribute("pixelsPerUnitXAxis"));
		assertEquals("11811", phys.getAttribute("pixelsPerUnitYAxis"));
		assertEquals("meter", phys.getAttribute("unitSpecifier"));
	}

	@Test
	void gifReadsBack() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		GifWriter.writeGif(out, picture(), 96, 96);
		BufferedImage back = ImageIO.read(new ByteArrayInputStream(out.toByteArray()));
		assertNotNull(back);
		assertEquals(new Color(255, 0, 0).getRGB(), back.getRGB(5, 15));
		assertEquals(Color.WHITE.getRGB(), back.getRGB(35, 15));
	}

	@Test
	void jpeg2000ReadsBack() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Jpeg2000Writer.writeJpeg2000(out, picture(), 96, 96, 0.8f);
		ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(out.toByteArray()));
		ImageReader reader = ImageIO.getImageReadersByFormatName("jpeg2000").next();
		reader.setInput(in);
		BufferedImage back = reader.read(0);
		assertEquals(40, back.getWidth());
		assertEquals(30, back.getHeight());
		Color c = new Color(back.getRGB(5, 15));
		assertTrue(c.getRed() > 200 && c.getGreen() < 60, "red half: " + c);
	}

	@Test
	void inverterKeepsTonesInBitonalImage() {
		BufferedImage bw = new ImageInverter().invert(picture());
		assertEquals(BufferedImage.TYPE_BYTE_BINARY, bw.getType());
		assertEquals(Color.WHITE.getRGB(), bw.getRGB(35, 15));
	}
}
