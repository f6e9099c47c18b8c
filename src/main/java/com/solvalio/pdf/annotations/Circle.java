package com.solvalio.pdf.annotations;

import com.solvalio.pdf.annot.AnnotationSite;

/**
 * An ellipse annotation.
 */
public interface Circle extends AnnotationSite {
}
