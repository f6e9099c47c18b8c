package com.solvalio.pdf.gui;

import java.awt.Rectangle;

/**
 * Zooms the viewer to a dragged rectangle; a click on a page zooms in one
 * step.
 */
public class ZoomRectTool extends RectangleTool {
	/**
	 * Client property of the zoom combo: while set, a zoom change adds no
	 * history entry.
	 */
	public static final String SUPPRESS_HISTORY = "SuppressHistory"; //$NON-NLS-1$

	/**
	 * Client property of the zoom combo: a Boolean that decides whether the
	 * next history record adds an entry.
	 */
	public static final String FORCE_HISTORY = "ForceHistory"; //$NON-NLS-1$

	protected void rectangleSelected(Rectangle r) {
		// A rectangle of 3 pixels or less on either side counts as a click.
		if (r.width > 3 && r.height > 3) {
			viewer.zoomToRect(r);
		} else if (viewer.getPageIndexAt(r.x, r.y) >= 0) {
			viewer.toolbarPane().getZoomInButton().doClick();
		}
	}
}
