package com.solvalio.pdf.forms;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;

/**
 * Draws a message in a field's box when its content can't be drawn.
 */
public class FieldPainter {

	/**
	 * Draws the text centred in the box from (0, 0) to (width, height), in a font that fits it.
	 */
	public static void drawText(Graphics2D g, double width, double height, String text) {
		if (text == null || width <= 0 || height <= 0) {
			return;
		}
		Font font = g.getFont().deriveFont(Font.PLAIN, 10f);
		FontMetrics fm = g.getFontMetrics(font);
		// Scaled so the text fills the width, capped at 80% of the height. Width 100 with text 50
		// wide at size 10 gives 20, and height 20 caps it at 16. The max(1) keeps empty text from
		// dividing by zero.
		float size = (float) Math.min(10 * width / Math.max(1, fm.stringWidth(text)), height * 0.8);
		font = font.deriveFont(size);
		fm = g.getFontMetrics(font);
		g.setFont(font);
		float x = (float) ((width - fm.stringWidth(text)) / 2);
		// Centres the line box, then moves down by the ascent to reach the baseline.
		float y = (float) ((height - fm.getHeight()) / 2 + fm.getAscent());
		g.drawString(text, x, y);
	}
}
