/*
 * A dialog base that binds Escape, while any component of the dialog has focus, to a
 * window-closing event, so Escape acts like the title bar close button and follows the dialog's
 * default close operation.
 */
package com.solvalio.pdf.loupe;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.KeyStroke;

/**
 * A dialog of the viewer that closes on Escape.
 */
public class BaseDialog extends JDialog {
	public BaseDialog(Frame owner) {
		super(owner);
		closeOnEscape();
	}

	public BaseDialog(Dialog owner) {
		super(owner);
		closeOnEscape();
	}

	private void closeOnEscape() {
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
				"close"); //$NON-NLS-1$
		getRootPane().getActionMap().put("close", new AbstractAction() { //$NON-NLS-1$
			public void actionPerformed(ActionEvent e) {
				// Dispatching WINDOW_CLOSING, not calling dispose, lets window listeners run
				// first.
				dispatchEvent(new java.awt.event.WindowEvent(BaseDialog.this, java.awt.event.WindowEvent.WINDOW_CLOSING));
			}
		});
	}
}
