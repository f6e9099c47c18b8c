package com.solvalio.pdf.forms;

/**
 * A push button field.
 */
public interface ButtonFormField extends PdfFormField {
	public String getFieldType();

	public boolean isChecked();

	public int getDefaultIndex();
}
