package com.solvalio.pdf.loupe;

/**
 * Shows or hides a part of the viewer, such as the annotations pane's side of
 * a split pane.
 */
public interface VisibilityController {
	/**
	 * True shows the part, false hides it.
	 */
	void setShown(boolean shown);
}
