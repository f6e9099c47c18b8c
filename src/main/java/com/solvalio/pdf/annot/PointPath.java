package com.solvalio.pdf.annot;

import java.awt.geom.Point2D;

/**
 * A list of points that tracks changes.
 */
public interface PointPath {
	int getPointCount();

	Point2D getPoint(int i);
}
