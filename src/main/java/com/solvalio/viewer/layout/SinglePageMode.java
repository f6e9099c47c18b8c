/*
 * Marks the single page mode, giving its PdfViewer constant and saying only the current page is
 * shown.
 */
package com.solvalio.viewer.layout;

import com.solvalio.viewer.PdfViewer;

/**
 * One page at a time.
 */
public class SinglePageMode extends ViewMode {
	public int getMode() {
		return PdfViewer.PAGE_VIEW_SINGLE_PAGE;
	}

	public boolean isContinuous() {
		return false;
	}
}
