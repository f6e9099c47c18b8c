/*
 * Marks the one column mode, giving its PdfViewer constant and saying every page stays shown.
 */
package com.solvalio.viewer.layout;

import com.solvalio.viewer.PdfViewer;

/**
 * All pages in one column.
 */
public class ContinuousMode extends ViewMode {
	public int getMode() {
		return PdfViewer.PAGE_VIEW_ONE_COLUMN;
	}

	public boolean isContinuous() {
		return true;
	}
}
