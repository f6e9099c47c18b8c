package com.solvalio.pdf.annot.ui;

import com.solvalio.pdf.annotation.SoundAnnotation;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;

/**
 * Utility class for showing a dialog for a SoundAnnotation
 * 
 *
 */
public class DialogController implements ActionListener {
	
	private Window owner = null;
	private ButtonDialog dialog = null;
	private static final String CLOSE_COMMAND = "Close";

	/**
	 * Create an UI for the specified SoundAnnotation
	 * 
	 * @param title title to set on the dialog
	 */
	public DialogController(Window owner, SoundAnnotation sound, String title) {
		// Create the dialog
		dialog = ButtonDialog.create(sound, owner);
		
		this.owner = owner;		
		dialog.setTitle(title);
		dialog.getCloseButton().setActionCommand(CLOSE_COMMAND);
		dialog.getCloseButton().addActionListener(this);

		// Centering happens after the title and button are set, using the size the dialog packed
		// to during creation.
		centerOver(this.owner, dialog);
	}
	
	
	/**
	 * Starts the dialog body if it is not active, then shows the dialog.
	 */
	public void showDialog() {
		// Start is only called while the body is inactive, so showing the dialog again does not
		// restart it.
		if (!dialog.getBody().isActive()) {
			dialog.getBody().start();
		}
		// The dialog is modal, so this call blocks until the dialog is closed.
		dialog.setVisible(true);
	}	
	
	/**
	 * Stops the dialog body.
	 */
	public void closeDialog() {
		dialog.getBody().stop();
	}
	
	/**
	 * Determine whether the dialog body is active
	 */
	public boolean isOpen() {
		return dialog.getBody().isActive();
	}

	/**
	 * Center a dialog over another window
	 * 
	 * @param w frame over which dialog will be centered
	 * @param d dialog to position over in the center of w
	 */
	static public void centerOver(Window w, JDialog d) {
		// A negative offset means the dialog is larger than the owner on that side.
		int xOffset = (w.getWidth() - d.getWidth()) / 2;
		int yOffset = (w.getHeight() - d.getHeight()) / 2;

		// For owners whose class name contains this text, screen coordinates are used and no
		// clamping is done. Otherwise the position is clamped so it never goes off the top or left
		// of the screen.
		if (w.getClass().getName() != null && w.getClass().getName().toLowerCase().indexOf("iexplorer") != -1)
			d.setLocation(w.getLocationOnScreen().x + xOffset, w.getLocationOnScreen().y + yOffset);
		else
			d.setLocation(Math.max(w.getX() + xOffset, 0), Math.max(w.getY() + yOffset, 0));
	}

	public void actionPerformed(ActionEvent evt) {
		// Compared by reference, which works because the command string was set from this same
		// constant.
		if (evt.getActionCommand() == CLOSE_COMMAND) {
			dialog.dispose();			
		}
	}

}
