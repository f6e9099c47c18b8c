package com.solvalio.pdf.annotation;

import java.awt.geom.Point2D;

/**
 * A point of a PointList that marks the list modified when it is moved.
 */
public class TrackedPoint extends Point2D.Double {
	private final PointList owner;

	public TrackedPoint(PointList owner, double x, double y) {
		super(x, y);
		this.owner = owner;
	}

	/**
	 * Every move marks the owning list modified, even a move to the same location.
	 */
	public void setLocation(double x, double y) {
		super.setLocation(x, y);
		owner.setModified(true);
	}
}
