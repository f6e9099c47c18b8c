/*
 * Builds a modal dialog for signature validation status: an icon on the left, read-only scrollable
 * details text above a Details button in the centre, and a Close button at the bottom right. Each
 * component is created once by its getter and assembled when the constructor calls initLayout. No
 * listeners are attached here, so callers fill the icon and details and wire up the buttons
 * through the public getters.
 */
package com.solvalio.pdf.annot.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;

import com.solvalio.pdf.loupe.BaseDialog;
import com.solvalio.pdf.stream.ErrorMessages;

public class SignatureStatusDialog extends BaseDialog {
	
	private JPanel contentPanel = null;
	private JPanel centerPanel = null;
	private JPanel iconPanel = null;
	private JLabel iconLabel = null;
	private JTextPane detailsPane = null;
	private JButton closeButton = null;
	private JButton confirmButton = null;
	private JButton detailsButton = null;
	private JScrollPane detailsScroll = null;
	private JPanel buttonPanel = null;

	public SignatureStatusDialog(Frame owner) {
		super(owner);
		initLayout();
	}

	/**
	 * Making Close the default button lets Enter press it; DISPOSE_ON_CLOSE releases the dialog
	 * when the window is closed.
	 */
	private void initLayout() {
		setTitle(ErrorMessages.Messages.getString("SignatureValidationStatus")); //$NON-NLS-1$
		setModal(true);
		setContentPane(getContentPanel());
		getRootPane().setDefaultButton(getCloseButton());
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
	}

	private JPanel getContentPanel() {
		if (contentPanel == null) {
			contentPanel = new JPanel();
			contentPanel.setLayout(new BorderLayout());
			contentPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
			contentPanel.add(getIconPanel(), BorderLayout.WEST);
			contentPanel.add(getCenterPanel(), BorderLayout.CENTER);
			contentPanel.add(getButtonPanel(), BorderLayout.SOUTH);
		}
		return contentPanel;
	}

	private JPanel getCenterPanel() {

		if (centerPanel == null) {
			centerPanel = new JPanel();
			centerPanel.setLayout(new BoxLayout(centerPanel, BoxLayout.Y_AXIS));
			centerPanel.add(getDetailsScroll());
			centerPanel.add(getDetailsButton());
		}

		return centerPanel;

	}

	private JPanel getIconPanel() {

		if (iconPanel == null) {
			iconPanel = new JPanel();

			// Alignment value 2 is FlowLayout.RIGHT; zero gaps keep the icon flush with the panel
			// edges.
			iconPanel.setLayout(new FlowLayout(2, 0, 0));
			iconPanel.add(getIconLabel());
		}

		return iconPanel;
	}

	public JLabel getIconLabel() {
		if (iconLabel == null) {
			iconLabel = new JLabel();
			iconLabel.setText(""); //$NON-NLS-1$
		}
		return iconLabel;
	}

	/**
	 * Read-only and transparent, so the details read as static text over the dialog background.
	 */
	public JTextPane getDetailsPane() {

		if (detailsPane == null) {
			detailsPane = new JTextPane();
			detailsPane.setEditable(false);
			detailsPane.setMargin(new Insets(5, 5, 5, 5));
			detailsPane.setOpaque(false);
		}

		return detailsPane;
	}

	private JPanel getButtonPanel() {
		if (buttonPanel == null) {
			buttonPanel = new JPanel();
			buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
			buttonPanel.add(getCloseButton());
		}
		return buttonPanel;
	}

	public JButton getCloseButton() {
		if (closeButton == null) {
			closeButton = new JButton();
			closeButton.setText(ErrorMessages.Messages.getString("Close")); //$NON-NLS-1$
		}
		return closeButton;
	}

	public JButton getDetailsButton() {
		if (detailsButton == null) {
			detailsButton = new JButton();
			detailsButton.setText(ErrorMessages.Messages.getString("Details")); //$NON-NLS-1$
			// Both children of the vertical BoxLayout use LEFT_ALIGNMENT so their left edges line
			// up; mixed alignment values would offset them from each other.
			detailsButton.setAlignmentX(Component.LEFT_ALIGNMENT);
		}
		return detailsButton;
	}

	private JScrollPane getDetailsScroll() {
		if (detailsScroll == null) {
			detailsScroll = new JScrollPane();
			detailsScroll.setViewportView(getDetailsPane());
			detailsScroll.setAlignmentX(Component.LEFT_ALIGNMENT);
			// Gives the details area a 350x180 preferred size, which the layout uses when sizing
			// the centre panel.
			detailsScroll.setPreferredSize(new Dimension(350, 180));
		}

		return detailsScroll;
	}

}
