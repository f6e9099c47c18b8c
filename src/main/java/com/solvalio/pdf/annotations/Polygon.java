/*
 * A polygon annotation that can also report a display name.
 */
package com.solvalio.pdf.annotations;

import com.solvalio.pdf.annot.AnnotationSite;

/**
 * A polygon annotation.
 */
public interface Polygon extends AnnotationSite {
	String getDisplayName();
}
