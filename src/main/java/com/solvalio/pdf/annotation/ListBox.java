package com.solvalio.pdf.annotation;


/**
 * A list box widget.
 */
public interface ListBox {
}
