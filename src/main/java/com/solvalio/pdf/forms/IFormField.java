package com.solvalio.pdf.forms;

import com.solvalio.pdf.PDFException;

/**
 * A radio button group: one value chosen among its buttons' states.
 */
public interface IFormField extends PdfFormField {
	public String getFieldType();

	public boolean isChecked();

	public void setValueFromText(String text) throws PDFException;

	/**
	 * fireEvent is passed through as given; whether listeners hear of the change is decided by the
	 * implementation.
	 */
	public void applyValue(String value, boolean fireEvent) throws PDFException;
}
