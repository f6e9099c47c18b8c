package com.solvalio.pdf.annotations;

import com.solvalio.pdf.annot.AnnotationSite;

/**
 * A line annotation.
 */
public interface Line extends AnnotationSite {
}
