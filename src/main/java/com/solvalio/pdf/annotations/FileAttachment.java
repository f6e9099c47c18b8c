package com.solvalio.pdf.annotations;

import com.solvalio.pdf.annot.AnnotationSite;

/**
 * An annotation that holds an attached file.
 */
public interface FileAttachment extends AnnotationSite {
}
