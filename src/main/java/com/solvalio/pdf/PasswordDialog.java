package com.solvalio.pdf;

import java.awt.Frame;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import java.awt.BorderLayout;

/**
 * Asks the user for the password of an encrypted document.
 */
public class PasswordDialog {
	/**
	 * Shows a modal dialog with a password field.
	 * 
	 * @param message the text above the field; null for the default text
	 * @param owner the frame the dialog belongs to, or null
	 * @return the password typed, as a one-element array, or null if the dialog was cancelled
	 */
	public static String[] showAndGetPassword(String message, Frame owner) {
		if (message == null) {
			message = "This document is protected. Enter the password to open it:"; //$NON-NLS-1$
		}
		// 20 sets the field's width in columns, not a limit on the password's length.
		JPasswordField field = new JPasswordField(20);
		JPanel panel = new JPanel(new BorderLayout(0, 6));
		panel.add(new JLabel(message), BorderLayout.NORTH);
		panel.add(field, BorderLayout.CENTER);
		int option = JOptionPane.showConfirmDialog(owner, panel, "Password", //$NON-NLS-1$
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
		// Closing the window counts as cancel and also returns null.
		if (option != JOptionPane.OK_OPTION) {
			return null;
		}
		// OK with nothing typed still returns an array, so it is told apart from cancel.
		return new String[] { new String(field.getPassword()) };
	}
}
