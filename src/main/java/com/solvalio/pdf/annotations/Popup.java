package com.solvalio.pdf.annotations;

import com.solvalio.pdf.annot.AnnotationSite;

/**
 * A pop-up annotation showing another annotation's text.
 */
public interface Popup extends AnnotationSite {
}
