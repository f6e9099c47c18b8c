package com.solvalio.pdf;

import java.awt.Shape;
import java.awt.geom.Point2D;

/**
 * A piece of text on a page with its outline, its corners and the angle of its baseline. The
 * corners are lower left, lower right, upper left, upper right.
 */
public class TextPosition {
	private String text;
	private Shape shape;
	/**
	 * The array is stored, not copied, so the caller and getQuadrilateral share it.
	 */
	private Point2D[] quadrilateral;
	private double angle;
	/**
	 * -1 marks an unknown page when the four-argument constructor is used.
	 */
	private int pageNumber = -1;

	public TextPosition(String text, Shape shape, Point2D[] quadrilateral, double angle) {
		this.text = text;
		this.shape = shape;
		this.quadrilateral = quadrilateral;
		this.angle = angle;
	}

	/**
	 * @param pageNumber the page the text is on
	 */
	public TextPosition(String text, Shape shape, Point2D[] quadrilateral, double angle, int pageNumber) {
		this(text, shape, quadrilateral, angle);
		this.pageNumber = pageNumber;
	}

	public String getText() {
		return text;
	}

	/**
	 * @return the outline of the text
	 */
	public Shape getSelectionShape() {
		return shape;
	}

	/**
	 * @return the outline of the text, as getSelectionShape
	 */
	public Shape getEnclosingShape() {
		return shape;
	}

	/**
	 * @return the four corners: lower left, lower right, upper left, upper right
	 */
	public Point2D[] getQuadrilateral() {
		return quadrilateral;
	}

	/**
	 * @return the angle of the baseline in radians
	 */
	public double getAngle() {
		return angle;
	}

	/**
	 * @return the page number given at construction, or -1
	 */
	public int getPageNumber() {
		return pageNumber;
	}

	/**
	 * Returns the text as is, which may be null.
	 */
	public String toString() {
		return text;
	}
}
