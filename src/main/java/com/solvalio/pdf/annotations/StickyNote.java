package com.solvalio.pdf.annotations;

import com.solvalio.pdf.annot.AnnotationSite;

/**
 * A sticky note (text) annotation.
 */
public interface StickyNote extends AnnotationSite {
}
