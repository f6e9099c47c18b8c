/*
 * Groups child blocks that share one rotation angle and answers hit-testing queries by turning
 * each query point through the inverse rotation before passing it to the base block logic. Each
 * coordinate query rotates only when laxly is false, then calls the superclass with laxly set to
 * true. The union of the children's bounds and boxes is computed on first request and cached. Text
 * output adds line separators around the group and only the delimiter prefix for styled output.
 */
package com.solvalio.pdf.layout;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Iterator;
import java.util.List;

	/**
	 * A group of items, all rotated by the same amount.
	 */
	public class RotatedGroup
    	extends BaseBlock
	{
		/** List of Regions */
		List children;
		/**
		 * Rotation in radians, as AffineTransform takes it; visitSkip also reports it as the
		 * visitor weight.
		 */
		double angle;
		/**
		 * Both start null and are filled once, by getBounds and getBox; later changes to children
		 * do not refresh them, and they stay null while children is empty.
		 */
		private Rectangle2D bounds, extent;
		private AffineTransform rotation;

		/**
		 * Create a group of the given items, rotated by the given angle.
		 **/
		public RotatedGroup(List items, double a) {
			// The caller's list is stored, not copied; its elements must be BaseBlock instances
			// for the casts in getBounds and getBox.
			children = items;
			angle = a;
			
			// The angle is negated so query points are mapped back by the inverse rotation; with
			// angle pi/2 the point (1, 0) becomes (0, -1).
			rotation = AffineTransform.getRotateInstance(-angle);
		}
		
		public List getShapes() 
			{ return children; }
		
		public Rectangle2D getBounds() {
			if (bounds == null && !children.isEmpty()) {
				for (Iterator it = children.iterator(); it.hasNext(); ) {
					BaseBlock child = (BaseBlock) it.next();
					if (bounds == null) {
						// The first child's rectangle is cloned so that the later add calls widen
						// a private copy rather than the child's own rectangle.
						bounds = (Rectangle2D) child.getBounds().clone();
					} else {
						bounds.add(child.getBounds());
					}
				}
			}
			return bounds;
		}

		public Rectangle2D getBox() {
			if (extent == null && !children.isEmpty()) {
				for (Iterator it = children.iterator(); it.hasNext(); ) {
					BaseBlock child = (BaseBlock) it.next();
					if (extent == null) {
						extent = (Rectangle2D) child.getBox().clone();
					} else {
						extent.add(child.getBox());
					}
				}
			}
			return extent;
		}
		
		public Region.Index[] splitRange(double x1, double y1, double x2, double y2, boolean laxly) {
			if (!laxly) {
				Point2D.Double pt = new Point2D.Double(x1, y1);
				// Transforming in place lets one point object serve both corners.
				rotation.transform(pt, pt);
				x1 = pt.getX();
				y1 = pt.getY();
				pt.setLocation(x2, y2);
				rotation.transform(pt, pt);
				x2 = pt.getX();
				y2 = pt.getY();
			}
			
			return super.splitRange(x1, y1, x2, y2, true);
		}

		public Region.Index pointAt(double x, double y, boolean laxly) {
			if (!laxly) {
				Point2D.Double pt = new Point2D.Double(x, y);
				rotation.transform(pt, pt);
				x = pt.getX();
				y = pt.getY();
			}
			
			return super.pointAt(x, y, true);
		}

		public Region.Index indexAt(double x, double y, boolean laxly) {
			if (!laxly) {
				Point2D.Double pt = new Point2D.Double(x, y);
				rotation.transform(pt, pt);
				x = pt.getX();
				y = pt.getY();
			}
			
			return super.indexAt(x, y, true);
		}

		public void visitSkip(final Region.OnceVisitor visitor, final Region.Index linxa, final Region.Index linxb)
			throws LayoutException
		{
			// Finishes the visit in one step, reporting the angle as the weight.
			visitor.weight = angle;
			visitor.done = true;
		}
		
		public boolean withinDistance(Point2D pt, double lat, boolean laxly) {
			Point2D pp = pt;
			if (!laxly) {
				// A null destination makes transform allocate a new point, so the caller's point
				// is left unchanged.
				pp = rotation.transform(pt, null);
			}
			return super.withinDistance(pp, lat, true);
		}
		
		
		public void appendSuffix(StringBuffer buf)
			{ buf.append(lineSeparator); }

		public void appendPrefix(StringBuffer buf, Region knee) {
			// A line break is written only when this group follows another region.
			if (knee != null)
    			buf.append(lineSeparator);
		}

		public void appendStyled(StringBuffer buf, Region knee, Delimiters delims) {
			buf.append(delims.getPrefix());
		}

	}
