package com.solvalio.cmap;

import com.solvalio.fonts.cmap.encoding.CharMap;
import com.solvalio.fonts.cmap.encoding.GlyphMapping;
import com.solvalio.pdf.content.GraphicsRenderer;
import com.solvalio.pdf.content.TextState;

import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.List;
import java.util.Vector;

/**
 * A run of glyphs from shown strings and TJ offsets. Subclasses place each glyph (addGlyph) and
 * paint the placed lists. Two sets of names stand for the same steps: appendText/advance/
 * computeWidth with penX, and addChars/addOffset/computeMetrics with position.
 */
public abstract class GlyphRunBase extends GlyphRun {
	protected TextState textState;
	/** one list of placements a shown string */
	protected List lines = new Vector();
	/**
	 * The same list object as lines, so adds through either name show in both. Reassigning one
	 * breaks the link.
	 */
	protected List runs = lines;
	protected double penX;
	protected double glyphEnd;
	protected double position;
	protected double endPosition;
	protected double totalWidth;
	protected double[] metrics;
	protected boolean hasMissing;

	public GlyphRunBase(TextState textState) {
		super(textState);
		this.textState = textState;
	}

	/** Places one glyph at the pen, adds it to the list and moves the pen. */
	protected abstract GlyphRun.GlyphPlacement addGlyph(char glyphId, char code, String text, List list) throws GlyphRun.GlyphLookupException;

	protected void appendText(char[] chars) {
		GlyphMapping mapping = getCharMap().mapChars(chars);
		char[] glyphs = mapping.getGlyphIds(false);
		char[] codes = mapping.getCharCodes(false);
		// One list for each shown string, added even when no code found a glyph.
		List list = new Vector();
		// glyphs and codes are parallel; codes must be at least as long as glyphs.
		for (int i = 0; i < glyphs.length; i++) {
			String t = mapping.getText(i);
			try {
				addGlyph(glyphs[i], codes[i], t, list);
				// Text is added only after addGlyph returns, so a code without a glyph adds no
				// text.
				if (t != null) {
					text.append(t);
				}
			} catch (GlyphRun.GlyphLookupException e) {
				// a code without a glyph shows nothing
			}
		}
		lines.add(list);
	}

	protected void addChars(char[] chars) {
		appendText(chars);
	}

	/** A TJ offset in thousandths of text space, already negated. */
	protected void advance(double amount) {
		// Both pens move, so either set of names sees the offset. 250 at size 12 moves each by 3,
		// backwards along the pen when vertical.
		double d = amount * getFontSize() / 1000.0;
		if (isVertical()) {
			penX -= d;
			position -= d;
		} else {
			penX += d;
			position += d;
		}
	}

	protected void addOffset(double amount) {
		advance(amount);
	}

	protected double computeWidth() {
		// Subclasses may move only one of penX and position; the larger counts as the run's width.
		return Math.max(penX, position);
	}

	protected double[] computeMetrics() {
		return new double[] { computeWidth(), 0 };
	}

	public double[] getWidths() {
		return new double[] { computeWidth() };
	}

	public double[] getEndPoint() {
		double w = computeWidth();
		if (getWritingModeValue() == 1) {
			// Vertical runs end below the start: pen value w lies at (0, -w).
			return new double[] { 0, -w };
		}
		return new double[] { w, 0 };
	}

	/** Where a pen value lies in text space. */
	protected Point2D positionOf(double pos) {
		if (getWritingModeValue() == 1) {
			return new Point2D.Double(0, -pos);
		}
		return new Point2D.Double(pos, 0);
	}

	public String getText() {
		return text.toString();
	}

	public double draw(GraphicsRenderer renderer, Stroke stroke, AffineTransform at) {
		return drawAll(renderer, stroke, at);
	}

	public double drawAll(GraphicsRenderer renderer, Stroke stroke, AffineTransform at) {
		return paint(renderer, stroke, at);
	}

	public double paint(GraphicsRenderer renderer, Stroke stroke, AffineTransform at) {
		// Draws nothing here; subclasses that paint override this and return the advance.
		return computeWidth();
	}

	public double getFontSize() {
		return getFont().getFontSize();
	}

	protected abstract BaseFontObject getFont();

	protected CharMap getCharMap() {
		return getFontContext();
	}

	protected CharMap getFontContext() {
		return getFont().getCharMap();
	}

	protected int getWritingModeValue() {
		return getWritingMode();
	}

	protected int getWritingMode() {
		return getFont().getWritingMode();
	}

	protected double charWidth(char c) {
		return getCharAdvance(c);
	}

	protected double getCharAdvance(char c) {
		return 0;
	}

	protected boolean isVertical() {
		return getWritingModeValue() == 1;
	}

	protected boolean fitsGlyph(char c, char code) {
		return hasUniformWidth(c, code);
	}

	protected boolean hasUniformWidth(char c, char code) {
		return true;
	}
}
