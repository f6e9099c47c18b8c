package com.solvalio.pdf.loupe;

import com.solvalio.page.PdfPage;
import com.solvalio.viewer.PdfViewer;
import com.solvalio.viewer.render.RenderQueue;

/**
 * The magnified page in the loupe window.
 */
public class LoupeView extends PageView {
	public LoupeView(PdfPage page, PdfViewer viewer, boolean renderComments, RenderQueue renderQueue) {
		super(page, viewer, renderComments, renderQueue);
	}

	/**
	 * Draws the page's annotations, or leaves them out.
	 */
	public void setAnnotationsRendered(boolean rendered) {
		// One flag controls both comments and annotations here.
		setRenderComments(rendered);
	}
}
