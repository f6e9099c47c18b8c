package com.solvalio.pdf.annotations;

/**
 * The properties a viewer gives the annotations its users create; one per
 * viewer, from PdfViewer.getAnnotationDefaults().
 */
public class AnnotationDefaults {
}
