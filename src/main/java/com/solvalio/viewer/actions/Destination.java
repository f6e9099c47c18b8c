package com.solvalio.viewer.actions;

import com.solvalio.page.PdfPage;

/**
 * A view of a page: the offsets into it in page units, the zoom and how the
 * page is fitted (1 Fit, 2 FitH, 3 FitB, 4 XYZ with a zoom).
 */
public class Destination implements AnnotationItem {
	private PdfPage page;

	private int top;

	private int left;

	private double zoom;

	private int fitType = 4;

	public Destination(PdfPage page) {
		this.page = page;
	}

	public Destination(PdfPage page, int top, int left, double zoom) {
		this.page = page;
		this.top = top;
		this.left = left;
		this.zoom = zoom;
	}

	public PdfPage getPage() {
		return page;
	}

	public int getTop() {
		return top;
	}

	public void setTop(int top) {
		this.top = top;
	}

	public int getLeft() {
		return left;
	}

	public void setLeft(int left) {
		this.left = left;
	}

	/**
	 * @return the zoom as a factor, 1.0 for 100%
	 */
	public double getZoom() {
		return zoom;
	}

	public void setZoom(double zoom) {
		this.zoom = zoom;
	}

	public int getFitType() {
		return fitType;
	}

	public void setFitType(int fitType) {
		this.fitType = fitType;
	}
}
