package com.solvalio.pdf.annotation;

/**
 * Keys of the annotation properties.
 */
public interface AnnotationProperties {
}
