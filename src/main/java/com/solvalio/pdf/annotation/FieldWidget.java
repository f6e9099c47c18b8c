package com.solvalio.pdf.annotation;

/**
 * A choice field widget.
 */
public interface FieldWidget {
}
