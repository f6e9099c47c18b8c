package com.solvalio.pdf.annotations;

import com.solvalio.pdf.annot.AnnotationSite;

/**
 * A free text annotation: text drawn directly on the page.
 */
public interface FreeText extends AnnotationSite {
}
