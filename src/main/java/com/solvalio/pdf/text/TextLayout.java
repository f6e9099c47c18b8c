package com.solvalio.pdf.text;

import java.awt.geom.Rectangle2D;

/**
 * A run of laid-out glyphs from one string operand: each glyph keeps the bytes it was drawn from
 * and its box in text space, per unit of font size. The boxes follow each other along x, each
 * one's advance followed by the character spacing (plus the word spacing after a space). Widths
 * and bounds are measured from the first glyph's left edge.
 */
public class TextLayout {
	/**
	 * One glyph: its bytes in the content stream and its box.
	 */
	public static class LayoutGlyph {
		byte[] bytes;
		Rectangle2D bounds;
		boolean isSpace;

		public LayoutGlyph(byte[] bytes, Rectangle2D bounds, boolean isSpace) {
			this.bytes = bytes;
			this.bounds = bounds;
			this.isSpace = isSpace;
		}
	}

	public LayoutGlyph[] glyphs;
	private double charSpacing;
	private double wordSpacing;

	/**
	 * Null entries (codes that produced no glyph) are left out.
	 */
	public TextLayout(LayoutGlyph[] glyphs, double charSpacing, double wordSpacing) {
		// Counts first so that the array has exactly the non-null entries, in their order.
		int n = 0;
		for (int i = 0; i < glyphs.length; i++)
			if (glyphs[i] != null)
				n++;
		this.glyphs = new LayoutGlyph[n];
		n = 0;
		for (int i = 0; i < glyphs.length; i++)
			if (glyphs[i] != null)
				this.glyphs[n++] = glyphs[i];
		this.charSpacing = charSpacing;
		this.wordSpacing = wordSpacing;
	}

	public boolean isEmpty() {
		return glyphs.length == 0;
	}

	private double origin() {
		// Every measure subtracts this, so a run is handled as if it started at x = 0.
		return glyphs.length == 0 ? 0 : glyphs[0].bounds.getX();
	}

	private double spacingAfter(int i) {
		return glyphs[i].isSpace ? charSpacing + wordSpacing : charSpacing;
	}

	/**
	 * The advance of the whole run: from the first glyph's left edge to the pen position after the
	 * last glyph and its spacing.
	 */
	public double getWidth() {
		if (glyphs.length == 0)
			return 0;
		int last = glyphs.length - 1;
		// E.g. first glyph at x 0.1, last glyph ending at 2.0, character spacing 0.05, no space at
		// the end: width 1.95.
		return glyphs[last].bounds.getMaxX() + spacingAfter(last) - origin();
	}

	/**
	 * The union of the glyph boxes, moved so that the run starts at x = 0; empty for an empty run.
	 */
	public Rectangle2D getBounds() {
		Rectangle2D r = new Rectangle2D.Double();
		double x0 = origin();
		for (int i = 0; i < glyphs.length; i++) {
			Rectangle2D b = glyphs[i].bounds;
			Rectangle2D moved = new Rectangle2D.Double(b.getX() - x0, b.getY(), b.getWidth(), b.getHeight());
			// The first box is set rather than added; adding would pull the empty rectangle's
			// corner at (0, 0) into the union.
			if (i == 0)
				r.setRect(moved);
			else
				r.add(moved);
		}
		return r;
	}

	/**
	 * The bytes of all glyphs, in order, as they go into a string operand.
	 */
	public byte[] getText() {
		int n = 0;
		for (int i = 0; i < glyphs.length; i++)
			n += glyphs[i].bytes.length;
		byte[] res = new byte[n];
		n = 0;
		for (int i = 0; i < glyphs.length; i++) {
			System.arraycopy(glyphs[i].bytes, 0, res, n, glyphs[i].bytes.length);
			n += glyphs[i].bytes.length;
		}
		return res;
	}

	/**
	 * Appends the glyphs of another run right after this one's advance.
	 */
	public void append(TextLayout other) {
		// Moves the other run's start to this run's pen position: with this origin 1, width 3 and
		// the other origin 0.5, the shift is 3.5, and the other's first glyph starts at 4.
		double shift = getWidth() + origin() - other.origin();
		LayoutGlyph[] all = new LayoutGlyph[glyphs.length + other.glyphs.length];
		System.arraycopy(glyphs, 0, all, 0, glyphs.length);
		for (int i = 0; i < other.glyphs.length; i++) {
			LayoutGlyph g = other.glyphs[i];
			Rectangle2D b = g.bounds;
			// New boxes, so the other run's glyphs are not moved; their byte arrays are shared.
			// From here on, this run's spacings apply to them.
			all[glyphs.length + i] = new LayoutGlyph(g.bytes, new Rectangle2D.Double(b.getX() + shift, b.getY(), b.getWidth(), b.getHeight()), g.isSpace);
		}
		glyphs = all;
	}

	/**
	 * The glyph objects are shared with this run, not copied.
	 */
	private TextLayout subRun(int start, int end) {
		LayoutGlyph[] part = new LayoutGlyph[end - start];
		System.arraycopy(glyphs, start, part, 0, end - start);
		return new TextLayout(part, charSpacing, wordSpacing);
	}

	private double centerAt(int i) {
		return glyphs[i].bounds.getCenterX() - origin();
	}

	/**
	 * Splits the run at x (measured from its start): glyphs whose centre lies before x go into
	 * the first sequence, the others into the second.
	 */
	public RunSequence[] splitAt(double x) {
		int i = 0;
		// Stops at the first centre at or past x, so glyphs are taken to be in x order.
		while (i < glyphs.length && centerAt(i) < x)
			i++;
		RunSequence[] parts = new RunSequence[] { new RunSequence(), new RunSequence() };
		// Both parts start at offset 0; the second part's gap from the first is not kept.
		parts[0].addRun(subRun(0, i), 0);
		parts[1].addRun(subRun(i, glyphs.length), 0);
		return parts;
	}

	/**
	 * Keeps the glyphs whose centre lies within the x range of the rectangle (measured from the
	 * run's start). Each kept piece is placed by its gap from the end of the piece before it, so
	 * the first piece keeps its offset from the run's start.
	 */
	public RunSequence clipTo(Rectangle2D rect) {
		RunSequence seq = new RunSequence();
		double pen = 0;
		int i = 0;
		while (i < glyphs.length) {
			if (centerAt(i) < rect.getMinX() || centerAt(i) > rect.getMaxX()) {
				i++;
				continue;
			}
			int start = i;
			while (i < glyphs.length && centerAt(i) >= rect.getMinX() && centerAt(i) <= rect.getMaxX())
				i++;
			TextLayout piece = subRun(start, i);
			double startX = glyphs[start].bounds.getX() - origin();
			// E.g. pieces at 2..3 and 5..6: the first is added with 2 and the pen moves to 3; the
			// second is added with 2.
			seq.addRun(piece, startX - pen);
			pen = startX + piece.getWidth();
		}
		return seq;
	}
}
