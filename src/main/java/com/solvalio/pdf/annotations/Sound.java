package com.solvalio.pdf.annotations;

import com.solvalio.pdf.annot.AnnotationSite;

/**
 * A sound annotation.
 */
public interface Sound extends AnnotationSite {
}
