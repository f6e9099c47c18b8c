package com.solvalio.pdf.content.text;

import com.solvalio.pdf.layout.Region;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.TreeSet;
import java.util.Vector;

/**
 * A piece of text on a page, as the page's text extraction returns it: a layout region whose
 * characters can be measured and drawn again.
 */
public abstract class TxtElement extends Region {
	/**
	 * Adds the element's drawing to the set when it meets the rectangle.
	 */
	public abstract void addIfIntersects(TreeSet list, Rectangle2D pageRect, AffineTransform t);

	/**
	 * Adds the element's drawing, placed by the transform, to the vector.
	 */
	public abstract void addAreaBlocks(Vector sink, AffineTransform t);

	/**
	 * @return the outline of the element on the page
	 */
	public abstract Shape getShape();

	/**
	 * @return the outline of the characters charLo to charHi (exclusive)
	 */
	public abstract Shape getRangeShape(int charLo, int charHi);

	public abstract int getCharCount();

	public abstract int getCharOffset(int index);

	public abstract int getLineIndex(int index);

	/**
	 * @return whether the element takes part in text selection; every element does
	 */
	public boolean isSelectable() {
		// Overrides may return false; this base never does.
		return true;
	}
}
