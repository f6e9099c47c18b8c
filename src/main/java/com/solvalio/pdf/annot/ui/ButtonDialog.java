/*
 * Builds a modal, non-resizable dialog that shows a sound annotation's body panel above a
 * right-aligned Close button. The static factory picks the constructor that matches the owner
 * window type, and both constructors store the annotation before initLayout, because building the
 * content panel reads its sound data through getBody. The panels, the button and the body are each
 * created on first request and cached, so later getter calls return the same instances.
 */
package com.solvalio.pdf.annot.ui;

import com.solvalio.pdf.annotation.SoundAnnotation;
import com.solvalio.pdf.loupe.BaseDialog;
import com.solvalio.pdf.stream.ErrorMessages.Messages;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * This modal dialog displays a body panel with a Close button at the bottom
 * 
 * 
 *
 */
public class ButtonDialog extends BaseDialog {
	
	private JPanel contentPanel = null;
	private JPanel buttonPanel = null;
	private JButton closeButton = null;
	private DialogBody body = null;
	private SoundAnnotation owner = null;

	/*
	 * Determines the parent frame or dialog and creates the appropriate type
	 * of sound controller dialog.
	 */
	public static ButtonDialog create(SoundAnnotation sn, Window owner) {
		
		// A Frame owner gets the Frame constructor and a Dialog owner the Dialog constructor; any
		// other window, and null, falls through to a dialog with no owner.
		if (owner instanceof Frame) {
			return new ButtonDialog((Frame)owner, sn);
		} else if (owner instanceof Dialog) {
			return new ButtonDialog((Dialog)owner, sn);
		}

		return new ButtonDialog((Frame)null, sn);
	}
	
	//
	// Private constructors, always instantiate through the static factory method
	//
	private ButtonDialog(Frame owner, SoundAnnotation sn) {
		super(owner);
		
		// Must be set before initLayout, since buildContentPanel calls getBody, which reads this
		// annotation.
		this.owner = sn;
		initLayout();
	}
	
	private ButtonDialog(Dialog owner, SoundAnnotation sn) {
		super(owner);
		
		// Same ordering rule as the Frame constructor: the annotation must be stored before the
		// layout is built.
		this.owner = sn;
		initLayout();
	}
	private void initLayout() {
		setModal(true);
		setResizable(false);
		
		// Set content pane.
		setContentPane(buildContentPanel());
		
		// Enter triggers Close, and this is the same cached button that buildButtonPanel placed in
		// the layout.
		getRootPane().setDefaultButton(getCloseButton());
		
		pack();		
	}
	
	private JPanel buildContentPanel() {
		if (contentPanel == null) {
			contentPanel = new JPanel();
			BorderLayout bl = new BorderLayout();
			contentPanel.setLayout(bl);
		
			JPanel gap = new JPanel();
			gap.setSize(1, 10);
			contentPanel.add(gap, BorderLayout.NORTH);
			contentPanel.add(getBody().getPanel(), BorderLayout.CENTER);
			contentPanel.add(buildButtonPanel(), BorderLayout.SOUTH);
		}
		
		return contentPanel;
	}

	private JPanel buildButtonPanel() {
		if (buttonPanel == null) {
			buttonPanel = new JPanel(new BorderLayout());
			JPanel gap = new JPanel();
			gap.setSize(1, 10);
			buttonPanel.add(gap, BorderLayout.NORTH);
			buttonPanel.add(getCloseButton(), BorderLayout.EAST);
		}
		
		return buttonPanel;
	}

	public JButton getCloseButton() {
		if (closeButton == null)
			closeButton = new JButton(Messages.getString("Close"));
		
		return closeButton;
	}

	public DialogBody getBody() {
		if (body == null) {
			// Built once from the annotation's sound data and format; later calls reuse this body.
			body = new DialogBody(owner.getSoundData(), owner.getSoundFormat());
		}
		return body;
	}

}
