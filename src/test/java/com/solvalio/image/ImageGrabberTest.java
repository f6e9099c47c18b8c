package com.solvalio.image;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

class ImageGrabberTest {

	@Test
	void grabsColoursAlphaAndMaskBits() throws Exception {
		BufferedImage img = new BufferedImage(10, 2, BufferedImage.TYPE_INT_ARGB);
		for (int x = 0; x < 10; x++) {
			img.setRGB(x, 0, 0xFF112233);
			img.setRGB(x, 1, x == 9 ? 0x00000000 : 0xFF445566);
		}
		ImageGrabber g = new ImageGrabber();
		g.grab(img);
		assertEquals(10, g.getWidth());
		assertArrayEquals(new byte[] { 0x11, 0x22, 0x33 }, java.util.Arrays.copyOf(g.getRgbData(), 3));
		assertEquals(0x66, g.getRgbData()[(10 + 8) * 3 + 2]);
		assertTrue(g.hasTransparency());
		// 2 bytes a row; only the last pixel of row 2 is transparent
		assertArrayEquals(new byte[] { 0, 0, 0, 0x40 }, g.getPackedBitmap());
	}
}
