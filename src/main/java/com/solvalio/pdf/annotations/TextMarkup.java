package com.solvalio.pdf.annotations;

import com.solvalio.pdf.annot.AnnotationSite;

/**
 * A text markup annotation: highlight, underline, squiggly or strike-out.
 */
public interface TextMarkup extends AnnotationSite {
}
