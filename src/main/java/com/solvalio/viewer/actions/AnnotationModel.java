package com.solvalio.viewer.actions;

/**
 * Runs the actions of annotations and bookmarks; the viewer is the model the
 * annotation tools hand their actions to.
 */
public interface AnnotationModel {
	/**
	 * Runs one action.
	 */
	void performAction(AnnotationItem item);
}
