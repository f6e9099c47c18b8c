package com.solvalio.pdf.content;

import com.solvalio.cmap.BaseFontObject;

import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;

/**
 * The text state parameters (Tc, Tw, Tz, TL, Tf, Tr, Ts) and the text and line matrices of the
 * current text object.
 */
public class TextState {
	public static final int FILL = 0;
	public static final int STROKE = 1;
	public static final int FILL_STROKE = 2;

	/**
	 * Current font; its size is the Tf size.
	 */
	public BaseFontObject font;
	public double charSpacing;
	public double wordSpacing;
	/**
	 * Horizontal scale as a fraction (Tz 100 is 1).
	 */
	public double horizontalScale = 1;
	public double leading;
	public double rise;
	public int renderMode = FILL;

	private AffineTransform textMatrix = new AffineTransform();
	private AffineTransform lineMatrix = new AffineTransform();

	/**
	 * Sets the text matrix and the text line matrix (Tm, and every line move).
	 */
	public void setTextMatrix(AffineTransform m) {
		// Both are copies of m, so later changes to the caller's matrix or to the text matrix
		// leave the line matrix alone.
		textMatrix = new AffineTransform(m);
		lineMatrix = new AffineTransform(m);
	}

	/**
	 * @return the font size, by which text laid out per unit of font size is scaled
	 */
	public double getScale() {
		// Without a font, layouts keep their per-unit size.
		return font != null ? font.getFontSize() : 1;
	}

	public AffineTransform getTextMatrix() {
		// The matrix itself, not a copy: a caller that changes it moves the text position.
		return textMatrix;
	}

	/**
	 * @return a copy of the text line matrix, which the caller may change
	 */
	public AffineTransform getLineMatrix() {
		return new AffineTransform(lineMatrix);
	}

	/**
	 * The text line matrix becomes the text matrix: the current position starts the line, as a
	 * line move or Tm leaves it.
	 */
	public void updateLineMatrix() {
		lineMatrix = new AffineTransform(textMatrix);
	}

	/**
	 * @return the text position from the start of the line, in text space: {tx, ty}
	 */
	public double[] getPosition() {
		try {
			// The line matrix's inverse followed by the text matrix gives the offset within line
			// space. For example, a line matrix that translates by (100, 700) and a text matrix
			// that translates by (130, 700) give {30, 0}.
			AffineTransform t = lineMatrix.createInverse();
			t.concatenate(textMatrix);
			return new double[] { t.getTranslateX(), t.getTranslateY() };
		} catch (NoninvertibleTransformException e) {
			// A singular line matrix gives the start of the line, {0, 0}.
			return new double[2];
		}
	}

	/**
	 * T*: starts the next line, leading below the start of the current one.
	 */
	public void nextLine() {
		AffineTransform m = getLineMatrix();
		// Leading is measured downward in line space: leading 12 from a line at y 700 starts the
		// next one at y 688.
		m.translate(0, -leading);
		setTextMatrix(m);
	}

	/**
	 * Moves the text matrix by a glyph advance (tx, ty) in text space.
	 */
	public void advance(double[] advance) {
		// Only the text matrix moves; the line matrix still marks the start of the line, which
		// getPosition relies on.
		textMatrix.translate(advance[0], advance[1]);
	}

	/**
	 * @return the text matrix with rise and horizontal scale applied; the font applies its size
	 */
	public AffineTransform getTextRenderingMatrix() {
		AffineTransform t = new AffineTransform(textMatrix);
		// Rise is translated before the scale, so the scale leaves it alone and stretches only x.
		t.translate(0, rise);
		t.scale(horizontalScale, 1);
		return t;
	}

	public boolean isFill() {
		// Modes 0, 2, 4 and 6 fill; 3 and 7 paint nothing.
		return renderMode == FILL || renderMode == FILL_STROKE || renderMode == 4 || renderMode == 6;
	}

	public boolean isStroke() {
		// Modes 1, 2, 5 and 6 stroke.
		return renderMode == STROKE || renderMode == FILL_STROKE || renderMode == 5 || renderMode == 6;
	}

	public boolean isStroking() {
		return isStroke();
	}

	public boolean isClip() {
		// Every mode from 4 up adds the text to the clip.
		return renderMode >= 4;
	}

	public TextState copy() {
		TextState t = new TextState();
		// The font is shared; the two matrices below are copied, so moving one state never moves
		// the other.
		t.font = font;
		t.charSpacing = charSpacing;
		t.wordSpacing = wordSpacing;
		t.horizontalScale = horizontalScale;
		t.leading = leading;
		t.rise = rise;
		t.renderMode = renderMode;
		t.textMatrix = new AffineTransform(textMatrix);
		t.lineMatrix = new AffineTransform(lineMatrix);
		return t;
	}
}
