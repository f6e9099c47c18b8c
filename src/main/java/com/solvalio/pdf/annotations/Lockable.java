package com.solvalio.pdf.annotations;

import com.solvalio.pdf.annot.AnnotationSite;

/**
 * A polyline annotation.
 */
public interface Lockable extends AnnotationSite {
}
