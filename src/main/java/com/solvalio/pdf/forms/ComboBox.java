package com.solvalio.pdf.forms;

/**
 * A combo box field.
 */
public interface ComboBox extends OptionsField {
	public String getFieldType();

	public boolean isRequired2();
}
