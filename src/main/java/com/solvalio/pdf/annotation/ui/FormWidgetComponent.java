package com.solvalio.pdf.annotation.ui;

import javax.swing.JComponent;

/**
 * A widget's viewer component that edits the field in a Swing component of its own.
 */
public interface FormWidgetComponent {
	/**
	 * @return the Swing component that edits the field
	 */
	JComponent getFieldComponent();

	/**
	 * Lets the user change the field, or not.
	 */
	void setFieldEnabled(boolean enabled);
}
