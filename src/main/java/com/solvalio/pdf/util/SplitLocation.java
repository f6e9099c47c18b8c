package com.solvalio.pdf.util;

import com.solvalio.pdf.gui.ToggleSplitPane;

/**
 * A split pane and the divider location to give it back when the next
 * document is shown.
 */
public class SplitLocation {
	private final ToggleSplitPane split;

	private final int location;

	/**
	 * Both values are fixed at construction.
	 */
	public SplitLocation(ToggleSplitPane split, int location) {
		this.split = split;
		this.location = location;
	}

	public ToggleSplitPane getSplit() {
		return split;
	}

	public int getLocation() {
		return location;
	}
}
