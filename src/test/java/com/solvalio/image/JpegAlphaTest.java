package com.solvalio.image;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

class JpegAlphaTest {

	/** Rendered pages are ARGB images: the JPEG export must write them, transparent parts white. */
	@Test
	void argbPageImageIsWrittenOnWhite() throws Exception {
		BufferedImage argb = new BufferedImage(20, 10, BufferedImage.TYPE_INT_ARGB);
		argb.setRGB(0, 0, 0xff0000ff);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		JpegWriter.writeJpegWithDensity(out, argb, 96, 96, 0.9f);
		BufferedImage back = ImageIO.read(new ByteArrayInputStream(out.toByteArray()));
		assertEquals(20, back.getWidth());
		Color c = new Color(back.getRGB(15, 5));
		assertTrue(c.getRed() > 240 && c.getGreen() > 240 && c.getBlue() > 240, "white: " + c);
	}
}
