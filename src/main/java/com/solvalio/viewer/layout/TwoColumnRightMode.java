package com.solvalio.viewer.layout;

import com.solvalio.viewer.PdfViewer;

/**
 * All pages in two columns, the first page alone on the right.
 */
public class TwoColumnRightMode extends TwoColumnMode {
	public int getMode() {
		return PdfViewer.PAGE_VIEW_TWO_COLUMN_RIGHT;
	}

	/**
	 * Shifts the pages by one cell so the first page stands alone.
	 */
	protected int getOffset() {
		return 1;
	}
}
