package com.solvalio.core.condition;

/**
 * A condition content is drawn under, such as an optional content group being on.
 */
public interface ContentCondition {
	/**
	 * Returns true when content under this condition is drawn.
	 */
	boolean isVisible();
}
