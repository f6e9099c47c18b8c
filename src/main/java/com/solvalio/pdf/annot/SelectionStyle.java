package com.solvalio.pdf.annot;

/**
 * How a selected annotation is outlined in the viewer.
 */
public interface SelectionStyle {
}
