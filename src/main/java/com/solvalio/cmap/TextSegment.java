package com.solvalio.cmap;

import com.solvalio.pdf.content.GraphicsRenderer;
import com.solvalio.pdf.content.TextState;

import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.List;
import java.util.Vector;

/**
 * A run of shown text laid out in one font: it draws itself and knows its advance. Positions are in
 * text space at font size, before horizontal scaling.
 */
public abstract class TextSegment {
	protected TextState fontInfo;
	protected SegmentList segments;
	protected List bounds = new Vector();
	protected double pen;
	protected double lineStart;
	protected StringBuffer text = new StringBuffer();

	public TextSegment(TextState fontInfo) {
		this.fontInfo = fontInfo;
	}

	/** Paints the run with the renderer's text state; returns the advance. */
	public abstract double draw(GraphicsRenderer renderer, Stroke stroke, AffineTransform at);

	/** The end point of the run in text space at font size. */
	public abstract double[] getEndPoint();

	/** The displacement the run moves the text matrix by, horizontal scaling applied. */
	public double[] getAdvance() {
		// Scales the array in place, so getEndPoint must return a fresh array each call. Only x is
		// scaled; a vertical advance is not.
		double[] p = getEndPoint();
		if (fontInfo != null) {
			p[0] *= fontInfo.horizontalScale;
		}
		return p;
	}

	public double getFontSize() {
		// Without a font the size is 0, and TJ offsets then move nothing.
		return fontInfo != null && fontInfo.font != null ? fontInfo.font.getFontSize() : 0;
	}

	public double getDescent() {
		return fontInfo != null && fontInfo.font != null ? fontInfo.font.getDescent() : 0;
	}

	/** The widths of the run's parts; one part here. */
	public double[] getWidths() {
		double[] p = getEndPoint();
		// One coordinate of a horizontal or vertical end point is 0, so the sum is the run's
		// length.
		return new double[] { Math.abs(p[0]) + Math.abs(p[1]) };
	}

	/** A TJ offset in thousandths of text space, already negated. */
	protected void addSpacing(double amount) {
		pen += amount * getFontSize() / 1000.0;
		// lineStart follows the pen after each offset.
		lineStart = pen;
	}

	protected void appendText(String s) {
		text.append(s);
	}

	public Rectangle2D getBounds() {
		Rectangle2D r = null;
		for (int i = 0; i < bounds.size(); i++) {
			Rectangle2D b = (Rectangle2D) bounds.get(i);
			if (r == null) {
				// The first box is cloned so add doesn't change a stored bound.
				r = (Rectangle2D) b.clone();
			} else {
				r.add(b);
			}
		}
		// No bounds gives an empty rectangle at the origin, never null.
		return r != null ? r : new Rectangle2D.Double();
	}

	/**
	 * One character of a run: its code, glyph, text, start and width.
	 */
	public static class Segment {
		public char code;
		public char glyph;
		public String text;
		public double position;
		public double width;

		public Segment(char code, char glyph, String text, double position, double width) {
			this.code = code;
			this.glyph = glyph;
			this.text = text;
			this.position = position;
			this.width = width;
		}
	}

	/**
	 * The segments of a run, one list of Segment a part.
	 */
	public static class SegmentList {
		private List parts;

		public SegmentList(List parts) {
			this.parts = parts;
		}

		public List getParts() {
			return parts;
		}
	}
}
