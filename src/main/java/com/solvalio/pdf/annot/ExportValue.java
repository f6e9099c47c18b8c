package com.solvalio.pdf.annot;

/**
 * A widget with an export value.
 */
public interface ExportValue {
}
