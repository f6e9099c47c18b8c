package com.solvalio.pdf.loupe;

import java.awt.Font;

import javax.swing.Icon;
import javax.swing.JToggleButton;

/**
 * A toggle button of the side tool bar that opens a pane.
 */
public class PaneToggleButton extends JToggleButton {
	public PaneToggleButton(String text, Icon icon, Font font) {
		super(text, icon);
		setFont(font);
		// Clicking leaves the focus where it was.
		setFocusable(false);
		setHorizontalAlignment(LEFT);
		// The main style adds no size variant, only the flat look.
		ToolBarButton.applyStyle(this, ToolBarButton.STYLE);
	}
}
