package com.solvalio.pdf.annotation.component;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.RoundRectangle2D;

/**
 * An icon drawn for an annotation that has no appearance stream: the sticky note or the caret.
 */
public class AnnotationIcon {
	/**
	 * The sticky note icon: a speech bubble with lines of text.
	 */
	public static final AnnotationIcon NOTE = new AnnotationIcon("Note", 20, 20, createNoteShape());

	private final String name;

	private final int width;

	private final int height;

	private final Shape shape;

	private AnnotationIcon(String name, int width, int height, Shape shape) {
		this.name = name;
		this.width = width;
		this.height = height;
		this.shape = shape;
	}

	/**
	 * @return a caret (an upward wedge) whose width is the size, at least 4 units
	 */
	public static AnnotationIcon createCaret(int size) {
		// Width is at least 4 and height is three quarters of it, rounded down. For example, size
		// 10 gives a 10 by 7 caret.
		int w = Math.max(size, 4);
		int h = Math.max(w * 3 / 4, 3);
		GeneralPath p = new GeneralPath();
		p.moveTo(0, h);
		// Both curves meet at the apex (w/2, 0) and bend toward one shared control point, giving a
		// concave wedge.
		p.quadTo(w / 2f, h * 0.8f, w / 2f, 0);
		p.quadTo(w / 2f, h * 0.8f, w, h);
		p.closePath();
		return new AnnotationIcon("Caret", w, h, p);
	}

	private static Shape createNoteShape() {
		GeneralPath p = new GeneralPath();
		// The bubble body is 18 by 13 from (1,1). The tail hangs from its bottom edge at y 14 down
		// to 19, inside the 20 by 20 box.
		p.append(new RoundRectangle2D.Float(1, 1, 18, 13, 4, 4), false);
		p.moveTo(5, 14);
		p.lineTo(5, 19);
		p.lineTo(10, 14);
		return p;
	}

	public String getName() {
		return name;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	/**
	 * Draws the icon at x, y: filled with the fill colour, outlined with the line colour (thicker
	 * when highlighted).
	 */
	public void paint(Graphics g, int x, int y, Color fill, Color line, boolean highlighted) {
		// Works on a copy, so the hints, colour and stroke never leak into the caller's Graphics.
		Graphics2D g2 = (Graphics2D) g.create();
		try {
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			Shape s = AffineTransform.getTranslateInstance(x, y).createTransformedShape(shape);
			if (fill != null) {
				g2.setColor(fill);
				g2.fill(s);
			}
			g2.setColor(line);
			g2.setStroke(new BasicStroke(highlighted ? 1.5f : 0.75f));
			g2.draw(s);
			// Only the note icon gets text lines, 3 units apart at y+4, y+7 and y+10.
			if (this == NOTE) {
				for (int i = 0; i < 3; i++)
					g2.drawLine(x + 4, y + 4 + i * 3, x + 16, y + 4 + i * 3);
			}
		} finally {
			g2.dispose();
		}
	}
}
