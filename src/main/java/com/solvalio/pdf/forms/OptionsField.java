package com.solvalio.pdf.forms;

import java.util.Vector;

import com.solvalio.pdf.PDFException;

/**
 * A choice field's options: export values, labels and the selection.
 */
public interface OptionsField extends PdfFormField {
	public Vector getLabels();

	public Vector getValues();

	public Vector getSelectedValues();

	public void setOptions(Vector values, Vector labels);

	public void setValue(String value) throws PDFException;
}
