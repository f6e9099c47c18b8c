package com.solvalio.viewer.history;

/**
 * The views visited in a viewer, in order, with a current position.
 */
public interface NavigationHistory {
	/**
	 * @return true if there is a view before the current one
	 */
	boolean hasPrevious();

	/**
	 * @return true if there is a view after the current one
	 */
	boolean hasNext();
}
