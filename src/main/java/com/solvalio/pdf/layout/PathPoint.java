package com.solvalio.pdf.layout;

import java.awt.geom.Rectangle2D;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

/**
 * A column of paragraphs: clusters that lie one above the other and share their x range but are
 * too far apart, or too unlike, to form one paragraph. The members are ordered top to bottom.
 */
public class PathPoint extends BaseBlock implements Region2 {
	/**
	 * Kept in descending maxY order by accepts.
	 */
	private LinkedList members = new LinkedList();
	private Rectangle2D bounds;
	private Rectangle2D extent;

	public PathPoint(Cluster c) {
		members.add(c);
		bounds = (Rectangle2D) c.getBounds().clone();
		extent = (Rectangle2D) c.getBox().clone();
	}

	/**
	 * A column of the two clusters, or null when they are not one above the other in the same x
	 * range.
	 */
	public static Region2 between(Cluster top, Cluster bottom) {
		// The column is built from the top cluster either way, but only returned when the bottom
		// one fits.
		PathPoint p = new PathPoint(top);
		if (p.accepts(bottom))
			return p;
		return null;
	}

	/**
	 * Adds the cluster in its place from top to bottom if it shares this column's x range without
	 * overlapping any member vertically.
	 */
	public boolean accepts(Cluster c) {
		// Invisible clusters never join, and neither do clusters outside the column's x range.
		if (!c.isVisible() || !ReadingOrder.overlapsHorizontally(this, c))
			return false;
		ListIterator it = members.listIterator();
		while (it.hasNext()) {
			Cluster m = (Cluster) it.next();
			if (ReadingOrder.overlapsVertically(m, c))
				return false;
			// c goes before the first member with a smaller maxY; failing that, at the end.
			if (c.getMaxY() > m.getMaxY()) {
				// Steps back over m so that add() inserts c before it.
				it.previous();
				break;
			}
		}
		it.add(c);
		bounds.add(c.getBounds());
		extent.add(c.getBox());
		return true;
	}

	public List getShapes() {
		return members;
	}

	public Rectangle2D getBounds() {
		return bounds;
	}

	public Rectangle2D getBox() {
		return extent;
	}

	public double getMinX2() {
		return extent.getMinX();
	}

	public double getMaxX2() {
		return extent.getMaxX();
	}

	public double getMinY() {
		return extent.getMinY();
	}

	public double getMaxY() {
		return extent.getMaxY();
	}

	public double getFontSize() {
		// Font size, spacing and line height come from the first member only.
		return ((Cluster) members.getFirst()).getFontSize();
	}

	public double getSpacing() {
		return ((Cluster) members.getFirst()).getSpacing();
	}

	public double getLineHeight() {
		return ((Cluster) members.getFirst()).pitch();
	}

	public int getLineGapBefore(Region2 other) {
		return ((Cluster) members.getFirst()).getLineGapBefore(other);
	}

	public int getLineGapAfter(Region2 other) {
		// The gap below is measured from the last member, the gap above from the first.
		return ((Cluster) members.getLast()).getLineGapAfter(other);
	}

	public Region2 combineWith(Region2 next) {
		return next.unionPath(this);
	}

	public Region2 combineReverse(Region2 next) {
		return next.intersectPath(this);
	}

	/**
	 * Columns never merge this way, only through combineWith and combineReverse.
	 */
	public Region2 tryMergeWith(Region2 next, Rectangle2D clip) {
		return null;
	}

	public Region2 tryMergeFrom(Region2 next, Rectangle2D clip) {
		return null;
	}

	public Region2 unionText(TextBlock above) {
		// The line is wrapped into a one-line cluster and placed like any other.
		return unionCluster(new Cluster(above));
	}

	public Region2 intersectText(TextBlock left) {
		return null;
	}

	public Region2 unionCluster(Cluster above) {
		// accepts grows this column in place, so on success the same column is returned.
		return accepts(above) ? this : null;
	}

	public Region2 intersectCluster(Cluster left) {
		return null;
	}

	/**
	 * Two columns in the same x range, one above the other, become one.
	 */
	public Region2 unionPath(PathPoint above) {
		// Built afresh, so when a member does not fit both columns stay unchanged; the members of
		// above go in first.
		PathPoint p = new PathPoint((Cluster) above.members.getFirst());
		for (int i = 1; i < above.members.size(); i++)
			if (!p.accepts((Cluster) above.members.get(i)))
				return null;
		for (int i = 0; i < members.size(); i++)
			if (!p.accepts((Cluster) members.get(i)))
				return null;
		return p;
	}

	public Region2 intersectPath(PathPoint left) {
		return null;
	}

	public void appendPrefix(StringBuffer buffer, Region next) {
		buffer.append(Region.lineSeparator);
	}

	public void appendStyled(StringBuffer buffer, Region next, Delimiters style) {
		if (next != null)
			buffer.append(style.getPrefix());
	}
}
