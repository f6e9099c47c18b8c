package com.solvalio.pdf.annotation;

import com.solvalio.pdf.annot.PointPath;

import java.awt.geom.Point2D;
import java.util.Vector;

/**
 * Ordered list of points. Only add and remove set the modified flag; clearing and construction
 * leave it as it is.
 */
public class PointList implements PointPath {
	
	private Vector points;
	private boolean modified = false;
	
	/**
	 * Constructor will initialize an empty point list
	 */
	public PointList() {
		points = new Vector();
	}
	
	/**
	 * Constructor will populate the point list with the given Vector of points
	 * @param pointList the points to copy
	 */
	public PointList(Vector pointList) {
		// Copies the vector, so later changes to the caller's vector are not seen. The point
		// objects themselves are shared, and each must be a Point2D for getPoint.
		points = new Vector(pointList);
	}
	
	public boolean hasChanges() {
		return modified;
	}
	
	public void setModified(boolean modified) {
		this.modified = modified;
	}
	
	public int getPointCount() { 
		return points.size(); 
	}
	
	public Point2D addPoint(double x, double y) {
		modified = true;
		TrackedPoint p = new TrackedPoint(this, x, y);
		points.add(p);
		return p;
	}
	
	public Point2D getPoint(int i) {
		return (Point2D)points.get(i);
	}
	
	public void removePoint(int index) {
		modified = true;
		points.remove(index);
	}
	
	public void clearPoints() {
		points.clear();
	}

	/*
	 * The polygon annotations name the points vertices
	 */
	public Point2D getVertex(int i) {
		return getPoint(i);
	}

	public int getVertexCount() {
		return getPointCount();
	}

	public Point2D addVertex(double x, double y) {
		return addPoint(x, y);
	}

	public void removeVertex(int index) {
		removePoint(index);
	}
}
