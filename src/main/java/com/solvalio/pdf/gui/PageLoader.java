package com.solvalio.pdf.gui;

import com.solvalio.pdf.loupe.PageView;
import com.solvalio.pdf.outline.AnnotationsPane;
import com.solvalio.viewer.PdfViewer;

/**
 * Loads the annotation components of a viewer's pages after the document is
 * shown, then fills the annotations pane.
 */
public class PageLoader {
	public static void loadPages(PdfViewer viewer) {
		if (viewer.getDocument() == null) {
			return;
		}
		// Page components are numbered from 1. A page with no component is skipped.
		for (int i = 1; i <= viewer.pageCount(); i++) {
			PageView page = (PageView) viewer.getPageComponent(i);
			if (page != null) {
				// Locks the page so that the check and the load cannot interleave with another
				// thread loading the same page.
				synchronized (page) {
					if (!page.isLoaded()) {
						page.loadComponents();
					}
				}
			}
		}
		AnnotationsPane pane = (AnnotationsPane) viewer.annotationsAccess();
		pane.setDocument(viewer.getDocument(), null);
		pane.setTabEnabled(pane.updateTabState(!pane.isEmpty()));
	}
}
