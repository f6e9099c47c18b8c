package com.solvalio.viewer.panes.swing;

import com.solvalio.pdf.IEmbeddedFile;

/**
 * A row of the attachments pane: one embedded file.
 */
public class AttachmentEntry {
	private final IEmbeddedFile file;

	public AttachmentEntry(IEmbeddedFile file) {
		this.file = file;
	}

	public IEmbeddedFile getFile() {
		return file;
	}

	/**
	 * JList draws a row from toString, so the row shows the file name.
	 */
	public String toString() {
		return file.getFileName();
	}
}
