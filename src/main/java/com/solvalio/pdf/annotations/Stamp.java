package com.solvalio.pdf.annotations;

import com.solvalio.pdf.annot.AnnotationSite;

/**
 * A rubber stamp annotation.
 */
public interface Stamp extends AnnotationSite {
}
