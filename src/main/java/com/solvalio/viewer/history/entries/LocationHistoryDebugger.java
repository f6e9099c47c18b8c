package com.solvalio.viewer.history.entries;

import com.solvalio.viewer.PdfViewer;
import com.solvalio.viewer.history.NavigationListener;

/**
 * Prints a viewer's navigation history to standard output each time it
 * changes. The viewer starts one when the system property
 * solvalio.debug.locationhistory is true.
 */
public class LocationHistoryDebugger implements NavigationListener {
	public LocationHistoryDebugger(PdfViewer viewer) {
		// Registers itself in the constructor, so creating one is enough.
		viewer.addDocumentListener(this);
	}

	public void historyChanged(PdfViewer viewer, boolean newScreen) {
		// The viewer's history must be a ViewHistory; any other type throws ClassCastException.
		ViewHistory history = (ViewHistory) viewer.getHistory();
		System.out.println("History (" + (newScreen ? "new" : "moved") + "):"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		for (int i = 0; i < history.getEntries().size(); i++) {
			// The current entry is marked with " > ".
			System.out.println((i == history.getCurrentIndex() ? " > " : "   ") + history.getEntries().get(i)); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	public void documentLoaded(PdfViewer viewer) {
		System.out.println("History: document loaded"); //$NON-NLS-1$
	}

	public void atFirstView(PdfViewer viewer) {
		System.out.println("History: at first view"); //$NON-NLS-1$
	}

	public void atLastView(PdfViewer viewer) {
		System.out.println("History: at last view"); //$NON-NLS-1$
	}

	public void documentClosing(PdfViewer viewer) {
		System.out.println("History: document closing"); //$NON-NLS-1$
	}
}
