package com.solvalio.viewer.history.entries;

import com.solvalio.viewer.actions.Destination;

/**
 * A history entry made by scrolling within a page; it follows later scrolling
 * on the same page instead of adding new entries.
 */
public class ScrollEntry extends HistoryEntry {
	public ScrollEntry(int pageIndex, int top, int left, double zoom, int fitType, int pageNumber) {
		super(pageIndex, top, left, zoom, fitType, pageNumber);
	}

	/**
	 * Moves this entry to the given view.
	 */
	public void update(Destination view) {
		// pageNumber is left unchanged and may no longer match the new page. Calling
		// ViewHistory.markUpdated afterwards keeps the next add from being dropped as a duplicate.
		pageIndex = view.getPage().getPageIndex();
		top = view.getTop();
		left = view.getLeft();
		zoom = view.getZoom();
		fitType = view.getFitType();
	}
}
