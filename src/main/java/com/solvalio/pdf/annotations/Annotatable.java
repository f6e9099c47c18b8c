package com.solvalio.pdf.annotations;

import com.solvalio.pdf.annot.AnnotationSite;

/**
 * An annotation that can be put on a page through the API.
 */
public interface Annotatable extends AnnotationSite {
}
