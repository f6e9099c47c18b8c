package com.solvalio.pdf;

import java.awt.Graphics2D;

/**
 * Draws a watermark over each page as it is rendered, printed or painted. The page's content is
 * not changed.
 */
public interface IWatermark {
	/** The page is rendered to an image. */
	public static final int CONTEXT_IMAGE = 0;
	/** The page is printed. */
	public static final int CONTEXT_PRINT = 1;
	/** The page is painted on screen. */
	public static final int CONTEXT_DISPLAY = 2;

	/**
	 * @param g graphics in the page's display space, origin at the top left
	 * @param context CONTEXT_IMAGE, CONTEXT_PRINT or CONTEXT_DISPLAY
	 * @param pageIndex the page, from 0
	 * @param width the page's display width
	 * @param height the page's display height
	 */
	public void drawWatermark(Graphics2D g, int context, int pageIndex, int width, int height);
}
