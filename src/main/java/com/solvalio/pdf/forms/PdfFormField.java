package com.solvalio.pdf.forms;

/**
 * A form field as the script engine and the form's listeners see it.
 */
public interface PdfFormField {
	public String getFullName();
}
