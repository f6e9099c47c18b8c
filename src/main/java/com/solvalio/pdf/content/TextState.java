package com.solvalio.pdf.content;

import com.solvalio.cmap.BaseFontObject;

import java.awt.geom.AffineTransform;

/**
 * The text state of a graphics state: font, spacing, scaling, leading, rise, render mode and the
 * text and line matrices.
 */
public class TextState implements Cloneable {
	public BaseFontObject font;
	public double charSpacing;
	public double wordSpacing;
	/** Tz as a fraction: 1 is 100 % */
	public double horizontalScale = 1;
	public double leading;
	public double rise;
	public int renderMode;
	private AffineTransform textMatrix = new AffineTransform();
	private AffineTransform lineMatrix = new AffineTransform();

	/** The live text matrix. */
	public AffineTransform getTextMatrix() {
		return textMatrix;
	}

	/** Sets the text matrix and the line matrix (BT, Tm, Td). */
	public void setTextMatrix(AffineTransform m) {
		textMatrix = new AffineTransform(m);
		lineMatrix = new AffineTransform(m);
	}

	/** A copy of the line matrix. */
	public AffineTransform getLineMatrix() {
		return new AffineTransform(lineMatrix);
	}

	public void updateLineMatrix() {
		lineMatrix = new AffineTransform(textMatrix);
	}

	public void resetLineMatrix() {
		textMatrix = new AffineTransform();
		lineMatrix = new AffineTransform();
	}

	/** T*: the start of the next line, leading below the current one. */
	public void nextLine() {
		lineMatrix.translate(0, -leading);
		textMatrix = new AffineTransform(lineMatrix);
	}

	/** Moves the text matrix by a run's displacement (text space). */
	public void advance(double[] d) {
		textMatrix.translate(d[0], d[1]);
	}

	/**
	 * Text space to user space for glyphs drawn at font size: the text matrix with rise and
	 * horizontal scaling.
	 */
	public AffineTransform getTextRenderingMatrix() {
		AffineTransform t = new AffineTransform(textMatrix);
		t.translate(0, rise);
		t.scale(horizontalScale, 1);
		return t;
	}

	/** The text matrix origin. */
	public double[] getPosition() {
		return new double[] { textMatrix.getTranslateX(), textMatrix.getTranslateY() };
	}

	/** Render modes 0, 2, 4 and 6 fill. */
	public boolean isFill() {
		return renderMode == 0 || renderMode == 2 || renderMode == 4 || renderMode == 6;
	}

	/** Render modes 1, 2, 5 and 6 stroke. */
	public boolean isStroke() {
		return renderMode == 1 || renderMode == 2 || renderMode == 5 || renderMode == 6;
	}

	/** Render modes 4 to 7 add to the clip. */
	public boolean isClip() {
		return renderMode >= 4 && renderMode <= 7;
	}

	public boolean isStroking() {
		return isStroke();
	}

	public TextState copy() {
		try {
			TextState t = (TextState) super.clone();
			t.textMatrix = new AffineTransform(textMatrix);
			t.lineMatrix = new AffineTransform(lineMatrix);
			return t;
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e.toString());
		}
	}
}
