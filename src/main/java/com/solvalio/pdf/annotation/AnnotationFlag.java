package com.solvalio.pdf.annotation;

/**
 * Annotation flags (the bits of the F entry) an annotation lets the user change.
 */
public class AnnotationFlag {
	/**
	 * The annotation keeps its size when the page is zoomed.
	 */
	public static final int NO_ZOOM = 8;

	/**
	 * The annotation keeps its orientation when the page is rotated.
	 */
	public static final int NO_ROTATE = 16;
}
