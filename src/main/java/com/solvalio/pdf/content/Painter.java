package com.solvalio.pdf.content;

import java.awt.Shape;
import java.awt.geom.AffineTransform;

/**
 * Paints areas: a device colour, a pattern or a shading. The renderer sets the composite first.
 */
public interface Painter {
	/**
	 * Fills area, given in the space that xf maps to the renderer's user space.
	 */
	void fill(GraphicsRenderer r, Shape area, AffineTransform xf);
}
