package com.solvalio.pdf.content;

import java.awt.geom.AffineTransform;

/**
 * One shown string as text extraction sees it: the text state it was shown with and where its
 * text space lies on the page. Layouts of the string put its baseline at y = 0 of text space.
 */
public class TextLine {
	/** the text state when the string was shown; its text matrix places the string */
	public TextState textState;
	/** maps the text space of the content (page or form) onto the page */
	public AffineTransform transform = new AffineTransform();
	/** the distance from a layout's origin up to its baseline */
	public double ascent;
	/**
	 * Taken from the state at construction, as a fraction: Tz 50 gives 0.5.
	 */
	public double horizontalScale;

	public TextLine(TextState textState) {
		// A copy, so later moves of the interpreter's text matrix do not move this line.
		this.textState = textState.copy();
		horizontalScale = textState.horizontalScale;
	}

	/**
	 * @return the line whose layout and drawing this line shows: itself
	 */
	public TextLine getSourceLine() {
		return this;
	}

	/**
	 * @return the placement on the page followed by the text matrix
	 */
	public AffineTransform getDrawingTransform() {
		AffineTransform t = new AffineTransform(transform);
		// The text matrix applies first, then the page placement: text space to content space to
		// page.
		t.concatenate(textState.getTextMatrix());
		return t;
	}

	/**
	 * @return the shift of the baseline in text space: the text rise
	 */
	public double[] getOffset() {
		// Rise shifts only the baseline's y: Ts 3 gives {0, 3}.
		return new double[] { 0, textState.rise };
	}
}
