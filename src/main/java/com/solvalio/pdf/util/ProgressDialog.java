package com.solvalio.pdf.util;

import com.solvalio.pdf.stream.ErrorMessages.Messages;
import com.solvalio.viewer.PdfViewer;
import com.solvalio.viewer.history.NavigationListener;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
 * A small dialog with a message, a progress bar and an optional cancel
 * button. It closes itself when the viewer closes the document.
 */
public class ProgressDialog extends JDialog implements NavigationListener {
	/**
	 * A blank rather than an empty text keeps the label's height before the first message.
	 */
	private final JLabel label = new JLabel(" "); //$NON-NLS-1$

	private final JProgressBar bar = new JProgressBar(0, 100);

	private final JButton cancelButton = new JButton(Messages.BUNDLE.get("Cancel")); //$NON-NLS-1$

	private ProgressDialog(Window owner) {
		// Modeless, so the owner window stays usable while the work runs.
		super(owner, PdfViewer.getProgramName(), Dialog.ModalityType.MODELESS);
		JPanel panel = new JPanel(new BorderLayout(5, 5));
		panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		panel.add(label, BorderLayout.NORTH);
		panel.add(bar, BorderLayout.CENTER);
		JPanel buttons = new JPanel();
		buttons.add(cancelButton);
		panel.add(buttons, BorderLayout.SOUTH);
		setContentPane(panel);
		setSize(320, 130);
		// The window's close button does nothing. The dialog goes away only through dispose(), as
		// in documentClosing().
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
	}

	public static ProgressDialog create(Window owner) {
		return new ProgressDialog(owner);
	}

	/**
	 * Shows the cancel button, which calls the listener, or hides it.
	 */
	public void setCancelable(boolean cancelable, ActionListener listener) {
		// Listeners build up: every call with a non-null listener adds one more, even when the
		// button is hidden. None is removed here.
		cancelButton.setVisible(cancelable);
		if (listener != null) {
			cancelButton.addActionListener(listener);
		}
	}

	/**
	 * Sets the progress, 0 to 100, and the message.
	 */
	public void setProgress(int percent, String message) {
		label.setText(message);
		updateProgress(percent);
	}

	public void updateProgress(int percent) {
		// The bar's model keeps the value within 0..100.
		bar.setValue(percent);
		// Painted at once rather than queued, so the bar moves even while the event thread is busy
		// with the work.
		bar.paintImmediately(bar.getBounds());
	}

	public void documentClosing(PdfViewer viewer) {
		dispose();
	}

	public void historyChanged(PdfViewer viewer, boolean newScreen) {
	}

	public void documentLoaded(PdfViewer viewer) {
	}

	public void atFirstView(PdfViewer viewer) {
	}

	public void atLastView(PdfViewer viewer) {
	}
}
