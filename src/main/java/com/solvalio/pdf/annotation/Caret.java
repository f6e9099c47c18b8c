package com.solvalio.pdf.annotation;

import com.solvalio.pdf.annot.AnnotationSite;

/**
 * A caret annotation marking inserted text.
 */
public interface Caret extends AnnotationSite {
}
