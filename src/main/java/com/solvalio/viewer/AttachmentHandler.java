package com.solvalio.viewer;

import com.solvalio.pdf.IEmbeddedFile;
import com.solvalio.viewer.panes.swing.AttachmentEntry;

import java.io.File;

/**
 * What the attachments pane does with the document's embedded files.
 */
public interface AttachmentHandler {
	/**
	 * Opens the file with the application the system associates with it.
	 */
	void openFile(IEmbeddedFile file);

	/**
	 * Asks for a place and saves the file there.
	 *
	 * @return true if it was saved
	 */
	boolean saveFile(IEmbeddedFile file);

	/**
	 * @return true if the attachment was removed from the document
	 */
	boolean removeAttachment(AttachmentEntry entry);

	boolean canAddAttachments();

	/**
	 * @return true if the file was attached to the document
	 */
	boolean addAttachment(File file);
}
