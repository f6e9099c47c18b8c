package com.solvalio.pdf.document;

/**
 * A page of a document as the annotation, form and viewer code sees it; page.PdfPage implements
 * it.
 */
public interface PageInfo {
}
