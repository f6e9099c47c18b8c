package com.solvalio.pdf.annot;

/**
 * A button widget.
 */
public interface Annotatable2 {
}
