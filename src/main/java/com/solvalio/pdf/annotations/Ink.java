package com.solvalio.pdf.annotations;

import com.solvalio.pdf.annot.AnnotationSite;

/**
 * A freehand (ink) annotation.
 */
public interface Ink extends AnnotationSite {
}
