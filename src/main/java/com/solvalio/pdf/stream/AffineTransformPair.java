package com.solvalio.pdf.stream;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

/**
 * A rotation transform together with the extent of the box it was made for. transform and
 * matrix are the same object; size, bounds and extent are the same point.
 */
public class AffineTransformPair {
	public final AffineTransform transform;
	public final AffineTransform matrix;
	public final Point2D size;
	public final Point2D bounds;
	public final Point2D extent;

	public AffineTransformPair(AffineTransform transform, Point2D size) {
		this.transform = transform;
		this.matrix = transform;
		this.size = size;
		this.bounds = size;
		this.extent = size;
	}
}
