package com.solvalio.pdf.graphics.imagemap;

import com.solvalio.page.PdfPage;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.loupe.PageView;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.util.List;

/**
 * Image bounds are collected once, in user space, when the tester is built. Later page changes are
 * not seen.
 */
public class ImageHitTester {
	List rects;
	private int pageIndex;

	public ImageHitTester(PdfPage page) throws PDFException {
		ImageBoundsCollector collector = new ImageBoundsCollector(page.getCropBox());
		rects = collector.collectBounds(page.getDisplayList());
		pageIndex = page.getPageIndex();
	}
	
	public int getPageIndex() {
		return pageIndex;
	}
	
	public Rectangle2D findImageAt(MouseEvent event, PageView pageView) {
		Rectangle2D trans = null;
		// The event is made relative to the page view's origin.
		Point p = new Point(event.getX() - pageView.getX(), event.getY() - pageView.getY());
		// The first match in display-list order wins. The user-space rectangle is returned, or
		// null if no image is hit.
		for (int i = 0; i < rects.size(); i++) {
			Rectangle2D r = (Rectangle2D) rects.get(i);
			Rectangle2D ptRect = toDeviceBounds(r, pageView);
			if (ptRect.contains(p)) {
				trans = r;
				break;
			}
		}
		return trans;
	}
	
	/**
	 * Transform a PDF user space rectangle to device pixel rectangle.
	 *  PDF user space is "from bottom left corner up and to the right."
	 *  
	 *  The supplied rectangle must be the location of the image content in
	 *  PDF user space. This is usually the unit square scaled/rotated by
	 *  the 'cm' (concatenate matrix)
	 */
	private Rectangle2D toDeviceBounds(Rectangle2D pdfUserRect, PageView v) {
		//first, translate your PDF space to the displayed space
		//
		//in order to flip coords from PDF to Device,
		//   add the PDF's height to the origin and subtract the current y
		double pdfHeight = 1 * ((PdfPage) v.getPage()).getMediaBox().getHeight()
				+ ((PdfPage) v.getPage()).getMediaBox().getY();

		// The int casts truncate the coordinates, so fractions of a unit are dropped before the
		// page transform is applied.
		double calcX = (int) pdfUserRect.getX() - v.getPage().getPageX();
		double calcY = (int) (pdfHeight - pdfUserRect.getY() - pdfUserRect.getHeight())
				- v.getPage().getPageY();
		double calcW = (int) (pdfUserRect.getWidth());
		double calcH = (int) (pdfUserRect.getHeight());

		Rectangle2D.Double userSpaceRect = new Rectangle2D.Double(
				calcX, calcY, calcW, calcH);

		// transform this rectangle to "screen coords"
		java.awt.Shape screenShape = v.getPageTransform().createTransformedShape(userSpaceRect);
		// getBounds rounds out to an integer Rectangle that encloses the transformed shape.
		return screenShape.getBounds();
	}
}
