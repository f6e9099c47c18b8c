package com.solvalio.pdf.form;

/**
 * A document's interactive form.
 */
public interface Form extends FormBase {
}
