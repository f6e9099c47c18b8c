package com.solvalio.pdf.annotations;

import com.solvalio.pdf.annot.AnnotationSite;

/**
 * A link annotation.
 */
public interface Link extends AnnotationSite {
}
