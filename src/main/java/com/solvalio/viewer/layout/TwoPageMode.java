package com.solvalio.viewer.layout;

import com.solvalio.viewer.PdfViewer;

/**
 * Two pages at a time, odd pages on the left.
 */
public class TwoPageMode extends ViewMode {
	public int getMode() {
		return PdfViewer.PAGE_VIEW_TWO_PAGE_LEFT;
	}

	public boolean isContinuous() {
		return false;
	}

	/**
	 * Two columns with no empty slot first, so index 0 is in the left column and index 1 in the
	 * right.
	 */
	protected int getColumns() {
		return 2;
	}
}
