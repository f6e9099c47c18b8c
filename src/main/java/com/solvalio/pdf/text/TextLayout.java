package com.solvalio.pdf.text;

import java.awt.geom.Rectangle2D;
import java.io.ByteArrayOutputStream;
import java.util.Vector;

/**
 * A run of glyph boxes shown by one string operand: per glyph its code bytes and its box, in text
 * space per unit of font size, the first glyph starting at x 0.
 */
public class TextLayout {
	public LayoutGlyph[] glyphs;
	private double charSpacing;
	private double wordSpacing;

	public TextLayout(LayoutGlyph[] glyphs, double charSpacing, double wordSpacing) {
		Vector v = new Vector();
		for (int i = 0; i < glyphs.length; i++) {
			if (glyphs[i] != null) {
				v.add(glyphs[i]);
			}
		}
		this.glyphs = (LayoutGlyph[]) v.toArray(new LayoutGlyph[v.size()]);
		this.charSpacing = charSpacing;
		this.wordSpacing = wordSpacing;
	}

	public boolean isEmpty() {
		return glyphs.length == 0;
	}

	public Rectangle2D getBounds() {
		Rectangle2D r = new Rectangle2D.Double();
		for (int i = 0; i < glyphs.length; i++) {
			if (i == 0) {
				r.setRect(glyphs[i].bounds);
			} else {
				r.add(glyphs[i].bounds);
			}
		}
		return r;
	}

	/** The advance of the run: the end of the last glyph with its spacing. */
	public double getWidth() {
		if (glyphs.length == 0) {
			return 0;
		}
		LayoutGlyph last = glyphs[glyphs.length - 1];
		return last.bounds.getMaxX() + charSpacing + (last.isSpace ? wordSpacing : 0);
	}

	/** The code bytes of all glyphs. */
	public byte[] getText() {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		for (int i = 0; i < glyphs.length; i++) {
			bos.write(glyphs[i].bytes, 0, glyphs[i].bytes.length);
		}
		return bos.toByteArray();
	}

	/** Adds another run's glyphs after this one's advance. */
	public void append(TextLayout run) {
		double dx = getWidth();
		LayoutGlyph[] all = new LayoutGlyph[glyphs.length + run.glyphs.length];
		System.arraycopy(glyphs, 0, all, 0, glyphs.length);
		for (int i = 0; i < run.glyphs.length; i++) {
			all[glyphs.length + i] = run.glyphs[i].shifted(dx);
		}
		glyphs = all;
	}

	private TextLayout sub(int from, int to) {
		LayoutGlyph[] part = new LayoutGlyph[to - from];
		double dx = from < to ? -glyphs[from].bounds.getX() : 0;
		for (int i = from; i < to; i++) {
			part[i - from] = glyphs[i].shifted(dx);
		}
		return new TextLayout(part, charSpacing, wordSpacing);
	}

	/**
	 * Splits at x: glyphs whose centre lies before x go left. The right part's gap keeps its place.
	 */
	public RunSequence[] splitAt(double x) {
		int i = 0;
		while (i < glyphs.length && glyphs[i].bounds.getCenterX() < x) {
			i++;
		}
		RunSequence[] parts = new RunSequence[] { new RunSequence(), new RunSequence() };
		TextLayout left = sub(0, i);
		parts[0].addRun(left, 0);
		if (i < glyphs.length) {
			parts[1].addRun(sub(i, glyphs.length), glyphs[i].bounds.getX() - left.getWidth());
		}
		return parts;
	}

	/**
	 * The glyphs whose centres lie within the rectangle's x range, as runs with the gaps between.
	 */
	public RunSequence clipTo(Rectangle2D rect) {
		RunSequence res = new RunSequence();
		double end = 0;
		int i = 0;
		while (i < glyphs.length) {
			if (!inside(glyphs[i], rect)) {
				i++;
				continue;
			}
			int j = i;
			while (j < glyphs.length && inside(glyphs[j], rect)) {
				j++;
			}
			TextLayout part = sub(i, j);
			res.addRun(part, glyphs[i].bounds.getX() - end);
			end = glyphs[i].bounds.getX() + part.getWidth();
			i = j;
		}
		return res;
	}

	private static boolean inside(LayoutGlyph g, Rectangle2D rect) {
		double c = g.bounds.getCenterX();
		return c >= rect.getMinX() && c <= rect.getMaxX();
	}

	/**
	 * One glyph: the bytes of its code and its box.
	 */
	public static class LayoutGlyph {
		public byte[] bytes;
		public Rectangle2D bounds;
		public boolean isSpace;

		public LayoutGlyph(byte[] bytes, Rectangle2D bounds, boolean isSpace) {
			this.bytes = bytes;
			this.bounds = bounds;
			this.isSpace = isSpace;
		}

		LayoutGlyph shifted(double dx) {
			return new LayoutGlyph(bytes, new Rectangle2D.Double(bounds.getX() + dx, bounds.getY(), bounds.getWidth(), bounds.getHeight()), isSpace);
		}
	}
}
