package com.solvalio.pdf.annot.ui;

/**
 * An on-screen field editor whose text scrolls inside the widget and whose edited value is
 * committed to the form field on request.
 */
public interface ScrollableField {
	/**
	 * Stores the edited value in the form field and tells the form of the change.
	 */
	void commitEdit();
}
