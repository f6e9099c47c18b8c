package com.solvalio.pdf.forms;

/**
 * A list box field.
 */
public interface ListBox extends OptionsField {
	public boolean isMultiSelect2();
}
