package com.solvalio.viewer.panes;

/**
 * The comments pane.
 */
public interface AnnotationsPanel extends Pane {
	/**
	 * Shows the comments pane and selects its button, or hides it.
	 */
	void setViewEnabled(boolean enabled);
}
