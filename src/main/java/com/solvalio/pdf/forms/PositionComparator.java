/*
 * Orders form widgets by their bounding boxes, taking the view rotation into account. The
 * constructor fixes which axis is primary and whether each comparison is reversed. compare treats
 * widgets that overlap enough on the primary axis as one row or column and orders them along the
 * other axis. Otherwise it falls back to the primary coordinate.
 */
package com.solvalio.pdf.forms;

import com.solvalio.pdf.annotation.FormWidget;

import java.awt.geom.Rectangle2D;
import java.util.Comparator;

public class PositionComparator implements Comparator {
	
	private boolean sortByY = true;//sort by Y coordinate true, or X coordinate false
	private boolean reverseOrder = false;//reverse order of comparison for aligned items - is false if not rotated
	private boolean reverseSecondary = false;//reverse order of comparison on the sort coordinate - is false if not rotated
	
	private static final double MAX_ALIGN_DISTANCE = 10; //the maximum distance to ignore the
														 //primary coordinate to sort based on secondary
	private static final double MIN_OVERLAP_RATIO = .3;
	
	/**
	 * Column order ("c") at 0 or 180 degrees, or row order ("r") at 90 or 270, switches the
	 * primary axis to X. Traced with Y primary: at 90 degrees reverseOrder is false and
	 * reverseSecondary is true; at 270 it is the opposite; at 180 both are reversed; at 0 neither
	 * is.
	 */
	public PositionComparator(String sortOrientation, int viewRotation) {
		if (sortOrientation != null) {
			if ((sortOrientation.equalsIgnoreCase("c") && (viewRotation == 0 || viewRotation == 180))
					|| (sortOrientation.equalsIgnoreCase("r") && (viewRotation == 90 || viewRotation == 270))) {
				sortByY = false;
			}
		}
		
		if (viewRotation != 0) {
			reverseOrder = viewRotation == 180 || ((viewRotation == 90) ^ sortByY);
			reverseSecondary = viewRotation == 180 || ((viewRotation == 270) ^ sortByY);
		}
	}
	
	/**
	 * Accepts, in any case, exactly the two orientations that the constructor reacts to.
	 */
	public static boolean isValidOrientation(String orientation) {
		if (orientation == null) {
			return false;
		} else {
			if (orientation.equalsIgnoreCase("c") || orientation.equalsIgnoreCase("r")) {
				return true;
			}
		}
		
		return false;
	}

	@Override
	public int compare(Object o1, Object o2) {
		// Pairs that are not both FormWidgets compare as equal.
		if ((o1 instanceof FormWidget) && (o2 instanceof FormWidget)) {
			Rectangle2D bounds1 = ((FormWidget)o1).getBounds();
			Rectangle2D bounds2 = ((FormWidget)o2).getBounds();
			
			if (sortByY) {
				double aY = bounds1.getMinY();
				double bY = bounds2.getMinY();        

				// Boxes aligned on Y are ordered by X first. Equal X falls through to the plain Y
				// comparison below.
				if (areOverlapping(aY, bounds1.getMaxY(), bY, bounds2.getMaxY(), bounds1.getHeight(), bounds2.getHeight())) {
					int comp = compareCoords(bounds1.getX(), bounds2.getX());
					if (comp != 0) {
						return (reverseOrder ? (-1 * comp) : comp);
					}
				}
				
				return (reverseSecondary ? (-1 * compareCoords(aY, bY)) : compareCoords(aY, bY));
			} else {
				double aX = bounds1.getMinX();
				double bX = bounds2.getMinX();
				
				if (areOverlapping(aX, bounds1.getMaxX(), bX, bounds2.getMaxX(), bounds1.getWidth(), bounds2.getWidth())) {
					int comp = compareCoords(bounds1.getY(), bounds2.getY());
					if (comp != 0) {
						return (reverseOrder ? (-1 * comp) : comp);
					}
				}
				
				return (reverseSecondary ? (-1 * compareCoords(aX, bX)) : compareCoords(aX, bX));				
			}
		} else {
			return 0;
		}
	}
	
	/**
	 * Two spans count as aligned when they share a positive extent that is at least 0.3 of either
	 * length and their starts differ by less than 10 units. Example: 0–20 and 5–15 share 10, so
	 * the ratio is max(0.5, 1.0) and the starts differ by 5, giving true. Spans 0–20 and 15–40
	 * share 5, with ratios 0.25 and 0.2, giving false. A zero-length span can never pass minLimit
	 * < maxLimit, so the division never divides by zero.
	 */
	private boolean areOverlapping(double aStart, double aEnd, double bStart, double bEnd, double aLength, double bLength) {
		double minLimit = Math.max(aStart, bStart);
		double maxLimit = Math.min(aEnd, bEnd);
		
		boolean overlap = false;
		if (minLimit < maxLimit) {
			double ratio = Math.max(((maxLimit - minLimit)/aLength), ((maxLimit - minLimit)/bLength));
			if (ratio >= MIN_OVERLAP_RATIO) {
				if (Math.abs(aStart - bStart) < MAX_ALIGN_DISTANCE) {
					overlap = true;
				}
			}
		}
		
		return overlap;
	}
	
	//return -1 if left<right, 1 if left>right, 0 if left==right
	private int compareCoords(double left, double right) {
		if (left < right) {
			return -1;
		} else if (left > right) {
			return 1;
		} else {
			return 0;
		}
	}

}
