package com.solvalio.viewer.layout;

import com.solvalio.viewer.PdfViewer;

/**
 * Two pages at a time, the first page alone on the right.
 */
public class TwoPageRightMode extends TwoPageMode {
	public int getMode() {
		return PdfViewer.PAGE_VIEW_TWO_PAGE_RIGHT;
	}

	/**
	 * One empty slot: index 0 gives (0 + 1) % 2 == 1, so page 1 is on the right.
	 */
	protected int getOffset() {
		return 1;
	}
}
