package com.solvalio.pdf.annot.ui;

import com.solvalio.pdf.IEmbeddedFile;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annotation.Annotation2;
import com.solvalio.pdf.annotation.FileAttachmentAnnot;
import com.solvalio.pdf.stream.ErrorMessages.Messages;
import com.solvalio.pdf.stream.FileDialogs;
import com.solvalio.viewer.actions.AnnotationModel;
import com.solvalio.page.FileOpener;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.io.File;
import java.io.IOException;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

/**
 * <b>AttachmentTool</b> Tool for file attachment annotations. A double click
 * opens the embedded file, the context menu offers to open or save it.
 *
 */
public class AttachmentTool extends AnnotationTool implements ActionListener {

	/**
	 * Menu containing options to open or save the embedded file.
	 */
	protected JPopupMenu popupMenu;

	/**
	 * Command used for opening files.
	 */
	private static final String OPEN_FILE_COMMAND = "OpenFile";

	/**
	 * Command used for saving files.
	 */
	private static final String SAVE_FILE_COMMAND = "SaveFile";

	/**
	 * State when the open command is being launched.
	 */
	private boolean ignoreClicks = false;

	/**
	 * Constructs and initializes the attachment tool.
	 * 
	 * @param pdfAnnot the annotation associated with the tool
	 * @param origin location of the annotation
	 * @param model the annotation model
	 */
	public AttachmentTool(Annotation2 pdfAnnot, Point2D origin, AnnotationModel model) {
		super(pdfAnnot, origin, model);
		
		initTool();

		// Add listeners to handle the Moving and onClick Event
		addMouseListener(this);
	}
	
	public void onSizeChanged(int sizeX, int sizeY){
		//no action needed when size changes
	}

	/**
	 * Retrieve the name of the file attachment.  This will be a file name that
	 * may have been used by other software when the attachment was generated.
	 * @return the file name, or an empty string if there is no embedded file
	 */
	protected String getFileName() {
		// A null annotation or a missing embedded file both yield an empty name.
		IEmbeddedFile ef = null;
		if (annotation != null)
			ef = ((FileAttachmentAnnot) annotation).getEmbeddedFile();

		if (ef == null)
			return ""; //$NON-NLS-1$

		return ef.getFileName();
	}

	public void mousePressed(MouseEvent e) {
		// handle context menu if requested
		if (e.isPopupTrigger()) {
			// The popup trigger is tested in both press and release because platforms report it on
			// one or the other.
			getPopupMenu().show(this, e.getX(), e.getY());
		} else if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2) {
			// Consuming the event keeps the double click from being handled further as a press.
			openAttachment();
			e.consume();
		} else if (!ignoreClicks){
			// otherwise, just perform default behavior
			super.mousePressed(e);
		}
	}

	public void mouseReleased(MouseEvent e) {
		// handle context menu if requested
		if (e.isPopupTrigger()) {
			getPopupMenu().show(this, e.getX(), e.getY());
		} else if (!ignoreClicks){
			// otherwise, just perform default behavior
			super.mouseReleased(e);
		}
	}

	/**
	 * Create the menu if needed and return it.
	 * @return the popup menu
	 */
	protected JPopupMenu getPopupMenu() {
		// The menu is built on first use, or rebuilt if it was emptied of items. Otherwise the
		// same instance is reused.
		if (popupMenu == null || popupMenu.getComponentCount() == 0) {
			popupMenu = new JPopupMenu();

			String text = Messages.getString("OpenAttachment"); //$NON-NLS-1$
			JMenuItem mnu = new JMenuItem(text); 
			mnu.setActionCommand(OPEN_FILE_COMMAND); 
			mnu.addActionListener(this);
			popupMenu.add(mnu);

			text = Messages.getString("SaveAttachment"); //$NON-NLS-1$
			mnu = new JMenuItem(text + "..."); //$NON-NLS-1$
			mnu.setActionCommand(SAVE_FILE_COMMAND); 
			mnu.addActionListener(this);
			popupMenu.add(mnu);
		}

		return popupMenu;
	}

	public void actionPerformed(ActionEvent e) {
		// Only the two commands set on the menu items in getPopupMenu are handled. Any other
		// command is ignored.
		if (e.getActionCommand() == OPEN_FILE_COMMAND)
			openAttachment();
		else if (e.getActionCommand() == SAVE_FILE_COMMAND)
			saveAttachment();
	}

	/**
	 * Open the embedded file.
	 */
	public void openAttachment() {
		// The flag is set before opening so that presses and releases arriving meanwhile skip the
		// default tool handling. A double click is checked before the flag, so it still opens the
		// file while the flag is set.
		ignoreClicks = true;
		FileOpener.open(((FileAttachmentAnnot) annotation).getEmbeddedFile(), getViewer().getDocument());

		// The reset is queued on the event thread, so it runs only after the events already queued
		// have been dispatched with the flag still set.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				ignoreClicks = false;
			}
		});
	}

	/**
	 * Save the embedded file.
	 */
	public boolean saveAttachment() {
		boolean saved = false;

		File file = FileDialogs.showFileDialogForExtensions(
				(Component) this, ((FileAttachmentAnnot) annotation).getFileName(),
				true, FileDialogs.MODE_SAVE, (String[]) null, (String) null);

		// With no file chosen nothing is written and false is returned.
		if (file != null) {
			try {
				((FileAttachmentAnnot) annotation).saveEmbeddedFile(file);
				saved = true;
			} catch (PDFException e) {
				// Save errors are shown to the user and saved stays false.
				JOptionPane.showMessageDialog(this, e.getMessage());
			} catch (IOException e) {
				JOptionPane.showMessageDialog(this, e.getMessage());
			}
		}

		return saved;
	}

}
