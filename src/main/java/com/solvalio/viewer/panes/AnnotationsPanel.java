package com.solvalio.viewer.panes;

import javax.swing.JTree;

/**
 * The comments pane.
 */
public interface AnnotationsPanel extends Pane {
	/**
	 * Shows the comments pane and selects its button, or hides it.
	 */
	void setViewEnabled(boolean enabled);

	/**
	 * @return the tree of the comments, a node per page
	 */
	JTree getTree();
}
