package com.solvalio.viewer.history.entries;

/**
 * One view in the navigation history: the page, the offsets into it, the zoom
 * and the fit type of the destination it came from.
 */
public class HistoryEntry {
	/**
	 * Protected so that ScrollEntry can move itself in place.
	 */
	protected int pageIndex;

	protected int top;

	protected int left;

	protected double zoom;

	protected int fitType;

	/**
	 * Not always pageIndex + 1: this is the page at the centre of the view.
	 */
	protected int pageNumber;

	/**
	 * @param pageIndex
	 *            The 0 based page index of the view
	 * @param pageNumber
	 *            The 1 based page at the centre of the view
	 */
	public HistoryEntry(int pageIndex, int top, int left, double zoom, int fitType, int pageNumber) {
		this.pageIndex = pageIndex;
		this.top = top;
		this.left = left;
		this.zoom = zoom;
		this.fitType = fitType;
		this.pageNumber = pageNumber;
	}

	public int getPageIndex() {
		return pageIndex;
	}

	public int getTop() {
		return top;
	}

	public int getLeft() {
		return left;
	}

	public double getZoom() {
		return zoom;
	}

	public int getFitType() {
		return fitType;
	}

	public int getPageNumber() {
		return pageNumber;
	}

	public String toString() {
		// Uses the simple class name, so ScrollEntry lines stand out from HistoryEntry lines.
		return getClass().getName().substring(getClass().getName().lastIndexOf('.') + 1) + "[page " + pageNumber //$NON-NLS-1$
				+ ", index " + pageIndex + ", top " + top + ", left " + left + ", zoom " + zoom + ", fit " + fitType + "]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
	}
}
