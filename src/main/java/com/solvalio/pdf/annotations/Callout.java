package com.solvalio.pdf.annotations;

import com.solvalio.pdf.annot.AnnotationSite;

/**
 * A free text annotation with a callout line.
 */
public interface Callout extends AnnotationSite {
}
