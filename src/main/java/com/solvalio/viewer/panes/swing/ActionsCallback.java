package com.solvalio.viewer.panes.swing;

import java.util.Vector;

/**
 * Runs the actions of a bookmark the user clicked.
 */
public interface ActionsCallback {
	/**
	 * @param actions
	 *            The actions (AnnotationItem), run in order
	 */
	void performActions(Vector actions);
}
