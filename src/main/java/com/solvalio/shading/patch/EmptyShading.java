package com.solvalio.shading.patch;

import com.solvalio.pdf.content.GraphicsRenderer;
import com.solvalio.pdf.content.PatternPaint;

import java.awt.Shape;
import java.awt.geom.AffineTransform;

/**
 * A shading that paints nothing, for shading types that are not drawn (4 and 5).
 */
public class EmptyShading implements PatternPaint {
	public void fill(GraphicsRenderer r, Shape area, AffineTransform xf) {
	}
}
