package com.solvalio.pdf.gui;

import com.solvalio.pdf.loupe.VisibilityController;

import javax.swing.JSplitPane;

/**
 * A split pane whose left (top) or right (bottom) side can be hidden and
 * shown again at the divider location it had.
 */
public class ToggleSplitPane extends JSplitPane implements VisibilityController {
	private boolean leftShown = true;

	private boolean rightShown = true;

	/**
	 * Divider location kept while a side is hidden.
	 */
	private int savedLocation = -1;

	/**
	 * Divider size while both sides are shown.
	 */
	private final int shownDividerSize;

	public ToggleSplitPane(int orientation) {
		super(orientation);
		// Taken before any hiding sets the divider size to 0.
		shownDividerSize = getDividerSize();
		setBorder(null);
		setContinuousLayout(true);
		setOneTouchExpandable(false);
	}

	public boolean isLeftShown() {
		return leftShown;
	}

	public boolean isRightShown() {
		return rightShown;
	}

	public void setLeftShown(boolean shown) {
		if (shown == leftShown) {
			return;
		}
		leftShown = shown;
		apply(getLeftComponent(), shown);
	}

	public void setRightShown(boolean shown) {
		if (shown == rightShown) {
			return;
		}
		rightShown = shown;
		apply(getRightComponent(), shown);
	}

	private void apply(java.awt.Component side, boolean shown) {
		if (side == null) {
			return;
		}
		if (!shown) {
			// Saves the location before hiding, since the layout then moves the divider. Both
			// sides share this one saved location.
			savedLocation = getDividerLocation();
		}
		side.setVisible(shown);
		// Only a location above 0 is restored. The initial -1 means none was saved.
		if (shown && savedLocation > 0) {
			setDividerLocation(savedLocation);
		}
		// The divider disappears while either side is hidden.
		setDividerSize(leftShown && rightShown ? shownDividerSize : 0);
		revalidate();
	}

	/**
	 * Shows or hides the right (bottom) side; the annotations pane hides and
	 * shows itself through this.
	 */
	public void setShown(boolean shown) {
		setRightShown(shown);
	}

	/**
	 * Opens or closes the right (bottom) side.
	 */
	public void setOpen(boolean open) {
		setRightShown(open);
	}

	/**
	 * Sets the divider location that showing a side goes back to.
	 */
	public void restoreLocation(int location) {
		savedLocation = location;
		// While a side is hidden, the location is only kept for when it shows again.
		if (leftShown && rightShown) {
			setDividerLocation(location);
		}
	}
}
