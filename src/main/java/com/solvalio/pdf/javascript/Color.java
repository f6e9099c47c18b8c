package com.solvalio.pdf.javascript;

import org.mozilla.javascript.ScriptableObject;

/**
 * The script "color" object: colour arrays ["T"], ["G", g], ["RGB", r, g, b] and
 * ["CMYK", c, m, y, k] with components from 0 to 1, and their conversion to and from Java colours.
 */
public class Color extends ScriptableObject {
	/**
	 * getColorArray returns this same array for a null colour, so its contents are shared with
	 * every caller.
	 */
	public static final Object[] transparent = { "T" }; //$NON-NLS-1$
	public static final Object[] black = { "G", Double.valueOf(0) }; //$NON-NLS-1$
	public static final Object[] white = { "G", Double.valueOf(1) }; //$NON-NLS-1$
	public static final Object[] gray = { "G", Double.valueOf(0.5) }; //$NON-NLS-1$
	public static final Object[] red = { "RGB", Double.valueOf(1), Double.valueOf(0), Double.valueOf(0) }; //$NON-NLS-1$

	public Color() {
	}

	@Override
	public String getClassName() {
		return "Color"; //$NON-NLS-1$
	}

	/**
	 * The RGB colour array of a Java colour; null gives ["T"].
	 */
	public static Object[] getColorArray(java.awt.Color c) {
		if (c == null) {
			return transparent;
		}
		// Each component is scaled from 0-255 to 0-1: 255 gives 1.0, 128 about 0.502.
		return new Object[] { "RGB", Double.valueOf(c.getRed() / 255.0), Double.valueOf(c.getGreen() / 255.0), //$NON-NLS-1$
				Double.valueOf(c.getBlue() / 255.0) };
	}

	/**
	 * The Java colour of a colour array; transparent, empty or unknown arrays give null.
	 */
	public static java.awt.Color getJavaColor(Object[] array) {
		if (array == null || array.length == 0) {
			return null;
		}
		String space = QJSUtil.toString(array[0]);
		if ("G".equals(space) && array.length > 1) { //$NON-NLS-1$
			float g = component(array, 1);
			return new java.awt.Color(g, g, g);
		} else if ("RGB".equals(space) && array.length > 3) { //$NON-NLS-1$
			return new java.awt.Color(component(array, 1), component(array, 2), component(array, 3));
		} else if ("CMYK".equals(space) && array.length > 4) { //$NON-NLS-1$
			// Each channel is (1 - ink) * (1 - k): c 0.5 with k 0.2 gives red 0.4.
			float k = component(array, 4);
			return new java.awt.Color((1 - component(array, 1)) * (1 - k), (1 - component(array, 2)) * (1 - k),
					(1 - component(array, 3)) * (1 - k));
		}
		return null;
	}

	private static float component(Object[] array, int i) {
		// Non-number components are parsed from their string, and an unparsable one throws
		// NumberFormatException. Values are clamped to 0..1 because java.awt.Color rejects
		// anything outside.
		double d = array[i] instanceof Number ? ((Number) array[i]).doubleValue() : Double.parseDouble(QJSUtil.toString(array[i]));
		return (float) Math.max(0, Math.min(1, d));
	}
}
