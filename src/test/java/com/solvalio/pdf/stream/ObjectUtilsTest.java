package com.solvalio.pdf.stream;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import org.junit.jupiter.api.Test;

class ObjectUtilsTest {
	static void assertPoint(double x, double y, Point2D p) {
		assertEquals(x, p.getX(), 1e-9);
		assertEquals(y, p.getY(), 1e-9);
	}

	@Test
	void pageTransformsPutThePageInDeviceSpace() {
		// upright, twice the size: the page's top-left (y down) is device origin
		AffineTransformPair p = ObjectUtils.pageTransform(0, 2, 100, 50);
		assertPoint(0, 0, p.transform.transform(new Point2D.Double(0, 0), null));
		assertPoint(200, 100, p.transform.transform(new Point2D.Double(100, 50), null));
		assertPoint(200, 100, p.size);
		// turned clockwise: the top-left corner goes to the top-right
		p = ObjectUtils.unscaledPageTransform(Math.toRadians(90), 100, 50);
		assertPoint(50, 0, p.transform.transform(new Point2D.Double(0, 0), null));
		assertPoint(0, 100, p.transform.transform(new Point2D.Double(100, 50), null));
		assertPoint(50, 100, p.size);
	}

	@Test
	void rotatedAppearanceFillsItsRectangle() {
		AffineTransformPair p = ObjectUtils.computeRotation(Math.toRadians(90), new Rectangle2D.Double(10, 10, 100, 20));
		// the appearance box is 20 x 100 and lands on 100 x 20
		assertPoint(20, 100, new Point2D.Double(Math.abs(p.size.getX()), Math.abs(p.size.getY())));
		Rectangle2D r = p.matrix.createTransformedShape(new Rectangle2D.Double(0, 0, 20, 100)).getBounds2D();
		assertEquals(new Rectangle2D.Double(0, 0, 100, 20), r);
	}
}
