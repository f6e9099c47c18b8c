package com.solvalio.viewer.history;

import com.solvalio.viewer.PdfViewer;

/**
 * Notified when a viewer loads or closes a document and when its navigation
 * history changes.
 */
public interface NavigationListener {
	/**
	 * newScreen is true when an entry was added and false when only the current position moved.
	 */
	void historyChanged(PdfViewer viewer, boolean newScreen);

	void documentLoaded(PdfViewer viewer);

	void atFirstView(PdfViewer viewer);

	void atLastView(PdfViewer viewer);

	void documentClosing(PdfViewer viewer);
}
