package com.solvalio.core.font;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;

/**
 * Measures text in the sans-serif face the watermarks are laid out with, at a given size; a
 * missing render context means an antialiased one with fractional metrics and no transform.
 */
public class FontMetricsHelper {
	/**
	 * A null transform means identity. The two true flags ask for antialiasing and fractional
	 * metrics.
	 */
	private static final FontRenderContext DEFAULT_CONTEXT = new FontRenderContext(null, true, true);

	/**
	 * The face at size 1.
	 */
	public static final FontMetricsHelper BASE_FONT = new FontMetricsHelper(new Font(Font.SANS_SERIF, Font.PLAIN, 1));

	private Font font;

	private FontMetricsHelper(Font font) {
		this.font = font;
	}

	public static FontMetricsHelper getFont(float size) {
		// Every size is derived from the size-1 face. For example, getFont(12) measures 12-point
		// sans-serif.
		return BASE_FONT.deriveSize(size);
	}

	public FontMetricsHelper deriveSize(float size) {
		// Returns a new helper; this one keeps its size.
		return new FontMetricsHelper(font.deriveFont(size));
	}

	public Rectangle2D getStringBounds(String text, FontRenderContext context) {
		// Measuring with no context uses DEFAULT_CONTEXT, so the result does not depend on any
		// screen.
		return font.getStringBounds(text, context == null ? DEFAULT_CONTEXT : context);
	}
}
