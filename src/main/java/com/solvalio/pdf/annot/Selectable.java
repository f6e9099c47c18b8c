package com.solvalio.pdf.annot;

/**
 * Something in the viewer that can be selected and deselected.
 */
public interface Selectable {
	public int getPageIndex();

	public AnnotationSite getAnnotation();
}
