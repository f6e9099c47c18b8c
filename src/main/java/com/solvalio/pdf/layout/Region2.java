package com.solvalio.pdf.layout;

import java.awt.geom.Rectangle2D;

/**
 * A node of the reading-order tree: a line (TextBlock), a paragraph (Cluster), a column
 * (PathPoint) or a group of them sorted along x or y. Two nodes are combined by double dispatch:
 * combineWith joins this node above the other one, combineReverse joins it to the left of the
 * other one; a leaf hands itself to the other node's union... or intersect... method for its own
 * type. Each call returns the combined node, or null when the two do not belong together.
 */
public interface Region2 {
	/**
	 * The bounds can differ from the box, on which all extents below are measured.
	 */
	public Rectangle2D getBounds();

	/**
	 * @return the box of the content, which the extent of the node is measured on
	 */
	public Rectangle2D getBox();

	public double getMinX2();

	public double getMaxX2();

	public double getMinY();

	public double getMaxY();

	public double getFontSize();

	public double getSpacing();

	public boolean isVisible();

	/**
	 * @return the height of the box
	 */
	public default double getHeight3() {
		// Measured on the box, not on the bounds.
		return getMaxY() - getMinY();
	}

	/**
	 * @return the width of the box
	 */
	public default double getWidth4() {
		return getMaxX2() - getMinX2();
	}

	/**
	 * @return the height of one line, in which line gaps are counted
	 */
	public default double getLineHeight() {
		// Nodes with several lines override this; the default takes the whole height as one line.
		return getHeight3();
	}

	/**
	 * @return the number of whole empty lines between the other node, above, and this one
	 */
	public int getLineGapBefore(Region2 other);

	/**
	 * @return the number of whole empty lines between this node and the other one, below
	 */
	public int getLineGapAfter(Region2 other);

	public Region2 combineWith(Region2 next);

	public Region2 combineReverse(Region2 next);

	/**
	 * A TextBlock stacks next below itself here and a PathPoint never merges; null when they
	 * cannot merge.
	 */
	public Region2 tryMergeWith(Region2 next, Rectangle2D clip);

	/**
	 * A TextBlock joins next on its own line here; null when they cannot merge.
	 */
	public Region2 tryMergeFrom(Region2 next, Rectangle2D clip);

	/**
	 * For union methods the argument lies above this node, for intersect methods to the left of
	 * it.
	 */
	public Region2 unionText(TextBlock above);

	public Region2 intersectText(TextBlock left);

	public Region2 unionCluster(Cluster above);

	public Region2 intersectCluster(Cluster left);

	public Region2 unionPath(PathPoint above);

	public Region2 intersectPath(PathPoint left);
}
