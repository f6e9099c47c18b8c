/*
 * Tests BarcodeField drawing by rendering a field into a white image and scanning pixel rows for
 * dark pixels. One test checks that a field built with a dataLength spreads its bars across the
 * width. The other checks that a field of an unknown type reports itself not visible but still
 * draws something.
 */
package com.solvalio.pdf.forms;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

import com.solvalio.xml.PropertyNode;

class BarcodeFieldTest {

	/** Draws the barcode into a 100 x 25 mm box at 4 pixels a millimetre. */
	private static BufferedImage draw(BarcodeField field, String text) {
		// 400 by 100 pixels is the 100 by 25 box after the scale of 4 below.
		BufferedImage img = new BufferedImage(400, 100, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.white);
		g.fillRect(0, 0, 400, 100);
		g.setColor(Color.black);
		g.scale(4, 4);
		field.draw(g, 100, 25, text);
		g.dispose();
		return img;
	}

	private static BarcodeField field(String type, String dataLength) {
		PropertyNode node = new PropertyNode("barcode");
		node.setAttribute("type", type);
		if (dataLength != null) {
			node.setAttribute("dataLength", dataLength);
		}
		return new BarcodeField(node);
	}

	/**
	 * Returns the first and last dark x on row y and the number of light/dark switches, counting
	 * from light at the left. With no dark pixels it returns -1, -1, 0.
	 */
	private static int[] darkRun(BufferedImage img, int y) {
		int first = -1, last = -1, edges = 0;
		boolean dark = false;
		for (int x = 0; x < img.getWidth(); x++) {
			// A blue channel below 128 counts as dark.
			boolean d = (img.getRGB(x, y) & 0xff) < 128;
			if (d && first < 0) first = x;
			if (d) last = x;
			if (d != dark) edges++;
			dark = d;
		}
		return new int[] { first, last, edges };
	}

	@Test
	void dataLengthStretchesCode39AcrossTheField() {
		int[] natural = darkRun(draw(field("code39", null), "12"), 50);
		int[] stretched = darkRun(draw(field("code39", "2"), "12"), 50);
		// Row 50 is the image's middle; at 4 pixels a millimetre, x 300 is 75 mm and x 360 is 90
		// mm of the 100 mm field.
		assertTrue(natural[1] < 300, "two characters at their own width stay narrow");
		assertTrue(stretched[1] > 360, "the data length fills the width");
	}

	@Test
	void unknownTypeIsNotVisibleAndDrawsTheMessage() {
		BarcodeField f = field("nosuchcode", null);
		assertFalse(f.isVisible());
		BufferedImage img = draw(f, "123");
		boolean ink = false;
		// The loop stops at the first row holding any dark pixel.
		for (int y = 0; y < 100 && !ink; y++) ink = darkRun(img, y)[2] > 0;
		assertTrue(ink, "the not-found message is drawn");
	}
}
