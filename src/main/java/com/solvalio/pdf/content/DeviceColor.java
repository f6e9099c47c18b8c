/*
 * Holds an AWT colour and fills shapes with it on the renderer's graphics, first mapping each
 * shape through the given transform.
 */
package com.solvalio.pdf.content;

import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.AffineTransform;

/**
 * A plain colour, already converted to sRGB.
 */
public class DeviceColor implements PaintColor {
	private Color color;

	public DeviceColor(Color color) {
		this.color = color;
	}

	public DeviceColor(float r, float g, float b) {
		this(new Color(clamp(r), clamp(g), clamp(b)));
	}

	/**
	 * Keeps a component within 0..1, so that Color's float constructor, which rejects values
	 * outside that range, gets 1.2 as 1 and -0.1 as 0.
	 */
	private static float clamp(float v) {
		return Math.max(0, Math.min(1, v));
	}

	public Color getColor() {
		return color;
	}

	public void fill(GraphicsRenderer r, Shape area, AffineTransform xf) {
		r.graphics.setPaint(color);
		// A null or identity transform uses the area as it is, with no transformed copy of the
		// shape.
		r.graphics.fill(xf == null || xf.isIdentity() ? area : xf.createTransformedShape(area));
	}
}
