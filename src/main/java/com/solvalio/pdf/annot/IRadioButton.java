package com.solvalio.pdf.annot;

import com.solvalio.pdf.forms.ListBoxField;

/**
 * A radio button widget.
 */
public interface IRadioButton {
	ListBoxField getFieldData();
}
