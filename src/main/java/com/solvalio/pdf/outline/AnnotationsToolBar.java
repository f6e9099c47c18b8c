package com.solvalio.pdf.outline;

import com.solvalio.viewer.panes.Toolbar;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.JPanel;

/**
 * The tool bar of the comments pane; its buttons go in the button panel.
 */
public class AnnotationsToolBar extends JPanel implements Toolbar {
	/**
	 * The style of the pane's small tool bar buttons.
	 */
	public static final String BUTTON_STYLE = "small"; //$NON-NLS-1$

	/**
	 * Left-aligned with gaps of 2, so the buttons pack at the left edge.
	 */
	private final JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 1));

	public AnnotationsToolBar() {
		super(new BorderLayout());
		// In the centre, so the button panel takes the full width of the bar.
		add(buttonPanel, BorderLayout.CENTER);
	}

	public JPanel getButtonPanel() {
		return buttonPanel;
	}
}
