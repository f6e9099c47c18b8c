package com.solvalio.pdf.annot;

import java.awt.BasicStroke;
import java.awt.Color;

/**
 * How a selected annotation or field is outlined in the viewer: a dashed blue line.
 */
public class SelectionStyle {
	/**
	 * Shared by all users: 3 units drawn, 3 skipped, with a miter limit of 10.
	 */
	private static BasicStroke stroke = new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f,
			new float[] { 3f, 3f }, 0f);

	private static Color color = new Color(0, 0, 255);

	public static BasicStroke getStroke() {
		return stroke;
	}

	public static Color getColor() {
		return color;
	}
}
