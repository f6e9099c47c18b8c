package com.solvalio.core.render;

import java.awt.RenderingHints;

/**
 * Rendering hints of the library's own.
 */
public class RenderingKeys {
	/**
	 * Set on a graphics by a component that paints pages itself (its value is the painter); a page
	 * then leaves the background to it.
	 */
	public static final RenderingHints.Key KEY_PAGE_RENDERER = new RenderingHints.Key(1) {
		public boolean isCompatibleValue(Object value) {
			// Any non-null value is accepted, because the value is the painting component itself.
			return value != null;
		}
	};
}
