package com.solvalio.pdf.annot;

/**
 * A radio button widget.
 */
public interface IRadioButton {
}
