package com.solvalio.viewer.panes;

/**
 * A pane of the viewer (thumbnails, bookmarks, layers, attachments,
 * signatures, comments) with the button that opens it.
 */
public interface Pane {
	/**
	 * Shows the pane, or hides it.
	 */
	void setPaneVisible(boolean visible);

	/**
	 * The pane's own shown state; the button's is isTabEnabled.
	 */
	boolean isPaneVisible();

	/**
	 * @return true if the pane's button is shown
	 */
	boolean isTabEnabled();

	/**
	 * Shows or hides the pane's button.
	 */
	void setTabEnabled(boolean enabled);

	/**
	 * @return 0 before a document is shown, 1 if the pane has content, 2 if
	 *         it has none
	 */
	int getTabState();
}
