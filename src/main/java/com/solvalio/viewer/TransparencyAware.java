package com.solvalio.viewer;

/**
 * A page component that can render its page with a transparent background.
 */
public interface TransparencyAware {
	/**
	 * true renders the page without its usual background.
	 */
	void setTransparent(boolean transparent);
}
