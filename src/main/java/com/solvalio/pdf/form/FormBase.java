package com.solvalio.pdf.form;

import java.util.Vector;

/**
 * A form whose fields can be submitted.
 */
public interface FormBase {
	/**
	 * A raw Vector; this interface fixes no element type.
	 */
	public Vector getFields();
}
