package com.solvalio.pdf.annotation;

/**
 * A form field widget on a page.
 */
public interface FormElement {
}
