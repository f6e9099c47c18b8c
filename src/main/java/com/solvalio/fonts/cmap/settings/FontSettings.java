package com.solvalio.fonts.cmap.settings;

/**
 * Options for building a font object; the defaults serve every caller.
 */
public class FontSettings {

	/**
	 * Each call returns a new object, so callers never share one settings instance.
	 */
	public static FontSettings create() {
		return new FontSettings();
	}
}
