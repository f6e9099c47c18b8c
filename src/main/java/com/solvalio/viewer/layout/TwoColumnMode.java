package com.solvalio.viewer.layout;

import com.solvalio.viewer.PdfViewer;

/**
 * All pages in two columns, odd pages on the left.
 */
public class TwoColumnMode extends ViewMode {
	public int getMode() {
		return PdfViewer.PAGE_VIEW_TWO_COLUMN_LEFT;
	}

	public boolean isContinuous() {
		return true;
	}

	/**
	 * Two columns; TwoColumnRightMode adds an offset of one cell.
	 */
	protected int getColumns() {
		return 2;
	}
}
