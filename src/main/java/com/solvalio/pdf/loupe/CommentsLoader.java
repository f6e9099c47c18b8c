package com.solvalio.pdf.loupe;

import com.solvalio.pdf.outline.AnnotationsPane;
import com.solvalio.page.DocumentView;
import com.solvalio.viewer.PdfViewer;

public class CommentsLoader {
	/**
	 * Each call starts a new thread that refreshes every page's annotations, then reloads the
	 * comments pane.
	 */
	public static void loadInBackground(final PdfViewer viewerBean) {
		Thread t = new Thread("CommentsLoader") { //$NON-NLS-1$
			public void run() {
				loadComments(viewerBean, viewerBean.getDocument());
			}
		};
		t.start();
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
