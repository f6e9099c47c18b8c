package com.solvalio.pdf.loupe;

import javax.swing.JToggleButton;

/**
 * A flat tool bar toggle button.
 */
public class ToolBarToggleButton extends JToggleButton {
	public ToolBarToggleButton() {
		// The same flat look as ToolBarButton, in the main style.
		applyStyle(ToolBarButton.STYLE);
	}

	public void applyStyle(String style) {
		ToolBarButton.applyStyle(this, style);
	}
}
