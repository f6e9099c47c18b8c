package com.solvalio.viewer.actions;

import com.solvalio.page.PdfPage;

import java.awt.geom.Rectangle2D;

/**
 * A view of a page: the offsets from its top left corner in page units, the
 * zoom and how the page is fitted (0 none, 1 the whole page, 2 its width, 3
 * its height, 4 XYZ with a zoom).
 */
public class Destination implements AnnotationItem {
	private PdfPage page;

	private int top;

	private int left;

	private double zoom;

	/**
	 * 4 (XYZ with a zoom) unless the PDF destination constructor chooses another.
	 */
	private int fitType = 4;

	public Destination(PdfPage page) {
		this.page = page;
	}

	/**
	 * Makes the view of a PDF destination.
	 *
	 * @param params
	 *            The destination's type (a NamedDestinations.TYPE_* value)
	 *            and numbers, as NamedDestinations.toDestParams gives them:
	 *            left, top and zoom for XYZ, top for FitH and FitBH, left
	 *            for FitV and FitBV, left and top for FitR; -1 for none
	 */
	public Destination(PdfPage page, double[] params) {
		this.page = page;
		// params[0] is the destination type and decides which of the other numbers are read.
		int type = (int) params[0];
		double left = -1;
		double top = -1;
		if (type == 0) {
			left = params[1];
			top = params[2];
			// A missing (-1) or zero zoom keeps zoom 0 and gives fit type 0, so no zoom is
			// applied.
			zoom = params[3] > 0 ? params[3] : 0;
			fitType = zoom > 0 ? 4 : 0;
		} else if (type == 2 || type == 5) {
			top = params[1];
			fitType = 2;
		} else if (type == 3 || type == 6) {
			left = params[1];
			fitType = 3;
		} else if (type == 7) {
			left = params[1];
			top = params[2];
			fitType = 1;
		} else {
			fitType = 1;
		}
		// Converts PDF coordinates (origin bottom left) into offsets from the crop box's top left.
		// Example: with a crop box from y 0 to 792, top 700 gives 92. With the crop box starting
		// at x 36, left 100 gives 64.
		Rectangle2D crop = page.getCropBox();
		this.left = left < 0 ? 0 : (int) (left - crop.getX());
		// Only top is clamped at 0.
		this.top = top < 0 ? 0 : Math.max(0, (int) (crop.getMaxY() - top));
	}

	/**
	 * fitType stays 4; top and left must already be offsets from the top left.
	 */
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
