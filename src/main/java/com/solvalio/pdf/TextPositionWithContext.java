package com.solvalio.pdf;

import java.awt.Shape;
import java.awt.geom.Point2D;

/**
 * A search match with the text before and after it, as shown in a list of results.
 */
public class TextPositionWithContext extends TextPosition {
	/**
	 * Public and mutable. The getters return these fields directly.
	 */
	public String m_BeforeText;
	public String m_AfterText;

	public TextPositionWithContext(int pageNumber, String beforeText, String text, String afterText, Shape shape, Point2D[] quadrilateral, double angle) {
		// The page number is passed on, so getPageNumber never gives -1 for a match.
		super(text, shape, quadrilateral, angle, pageNumber);
		m_BeforeText = beforeText;
		m_AfterText = afterText;
	}

	public String getBeforeText() {
		return m_BeforeText;
	}

	public String getAfterText() {
		return m_AfterText;
	}
}
