/*
 * Lays out the hand, text selection and snapshot toggle buttons in one transparent row and hands
 * them out through getters, with the hand tool selected from the start.
 */
package com.solvalio.viewer;

import com.solvalio.pdf.loupe.ToolBarToggleButton;
import com.solvalio.pdf.stream.ErrorMessages.Messages;

import java.awt.FlowLayout;

import javax.swing.JPanel;
import javax.swing.JToggleButton;

/**
 * The tool bar part with the hand, text selection and snapshot tools.
 */
public class SelectToolsPanel extends JPanel {
	private final JToggleButton handButton = createButton("HandTool"); //$NON-NLS-1$

	private final JToggleButton textSelectButton = createButton("SelectText"); //$NON-NLS-1$

	private final JToggleButton snapshotButton = createButton("SnapshotTool"); //$NON-NLS-1$

	public SelectToolsPanel() {
		// Left alignment with zero gaps places the buttons edge to edge.
		super(new FlowLayout(FlowLayout.LEFT, 0, 0));
		setOpaque(false);
		add(handButton);
		add(textSelectButton);
		add(snapshotButton);
		handButton.setSelected(true);
	}

	/**
	 * Uses the bundle text for the key as the button's label, component name and tool tip alike.
	 */
	private static JToggleButton createButton(String key) {
		JToggleButton button = new ToolBarToggleButton();
		button.setText(Messages.BUNDLE.get(key));
		button.setName(Messages.BUNDLE.get(key));
		button.setToolTipText(Messages.BUNDLE.get(key));
		return button;
	}

	public JToggleButton getHandButton() {
		return handButton;
	}

	public JToggleButton getTextSelectButton() {
		return textSelectButton;
	}

	public JToggleButton getSnapshotButton() {
		return snapshotButton;
	}
}
