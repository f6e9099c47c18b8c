package com.solvalio.pdf;

/**
 * Told when a document changes: pages, annotations, layers, bookmarks, attachments.
 */
public interface IDocumentListener {
	/**
	 * @param event what changed; see the codes in DocumentEvent
	 */
	public void documentChanged(DocumentEvent event);
}
