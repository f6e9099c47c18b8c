package com.solvalio.pdf.annotations;

import com.solvalio.pdf.annot.AnnotationSite;

/**
 * An annotation with contents (text) shown to the user.
 */
public interface MarkupAnnotation extends AnnotationSite {
	/**
	 * The text shown to the user for this annotation.
	 */
	String getContents();

	void setContents(String contents);
}
