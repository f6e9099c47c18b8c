package com.solvalio.pdf.loupe;

import com.solvalio.pdf.outline.AnnotationsPane;
import com.solvalio.page.DocumentView;
import com.solvalio.viewer.PdfViewer;

import javax.swing.SwingUtilities;

public class CommentsLoader {
	/**
	 * Each call queues, on the event thread, a refresh of every page's annotations followed by a
	 * reload of the comments pane.
	 */
	public static void loadInBackground(final PdfViewer viewerBean) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				loadComments(viewerBean, viewerBean.getDocument());
			}
		});
	}

	private static void loadComments(PdfViewer viewer, DocumentView document) {
		// getPage takes page numbers starting at 1.
		for (int i = 0; i < viewer.pageCount(); i++) {
			((PageView) viewer.getPageComponent(i + 1)).refreshAnnotations();
		}

		AnnotationsPane p = (AnnotationsPane) viewer.annotationsAccess();
		p.setDocument(document, null);

		p.updateItems(p.collectItems(!p.isTreeCollapsed()));
	}
}
