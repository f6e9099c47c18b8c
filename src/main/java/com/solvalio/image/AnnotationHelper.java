package com.solvalio.image;

import com.solvalio.document.PdfPage;
import com.solvalio.pdf.DocumentEvent;
import com.solvalio.pdf.annotation.FormWidget;
import com.solvalio.pdf.annotation.WidgetListener;

/**
 * Listens to the widgets of a page: a changed widget drops the page's cached drawing and tells the
 * document's listeners that the annotation was updated.
 */
public class AnnotationHelper implements WidgetListener {
	private PdfPage page;

	public AnnotationHelper(PdfPage page) {
		this.page = page;
	}

	public void widgetChanged(FormWidget widget) {
		// The cache is dropped before listeners are told, so a listener that repaints draws the
		// changed widget.
		page.invalidateCache();
		page.getDocument2().fireDocumentChanged(
				new DocumentEvent(page.getDocument2(), DocumentEvent.ANNOTATION_UPDATED, page.getPageIndex(), widget));
	}
}
