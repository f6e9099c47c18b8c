package com.solvalio.pdf.annotations;

import com.solvalio.pdf.annot.AnnotationSite;

/**
 * A rectangle annotation.
 */
public interface Square extends AnnotationSite {
}
