/*
 * Checks that the transform computed for a rotated annotation appearance maps the unrotated
 * appearance box onto the size of the annotation rectangle.
 */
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
	void rotatedAppearanceFillsItsRectangle() {
		AffineTransformPair p = ObjectUtils.computeRotation(Math.toRadians(90), new Rectangle2D.Double(10, 10, 100, 20));
		// the appearance box is 20 x 100 and lands on 100 x 20
		assertPoint(20, 100, new Point2D.Double(Math.abs(p.size.getX()), Math.abs(p.size.getY())));
		Rectangle2D r = p.matrix.createTransformedShape(new Rectangle2D.Double(0, 0, 20, 100)).getBounds2D();
		// The bounds start at 0,0 rather than the rectangle's 10,10, so the matrix does not move
		// the box to the rectangle's position.
		assertEquals(new Rectangle2D.Double(0, 0, 100, 20), r);
	}
}
