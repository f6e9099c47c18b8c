package com.solvalio.pdf.content.ops;

import com.solvalio.page.FormXObject;
import com.solvalio.pdf.PDFException;

/**
 * An operator that draws a form XObject.
 */
public interface FormObject extends DrawOp
{
	/**
	 * The form whose operations writeBack writes into its stream when they were edited.
	 */
	FormXObject getFormXObject();

	/**
	 * Marks the form's operations as edited (or written back).
	 */
	void setChanged(boolean changed);

	/**
	 * Writes the form's operations back into its stream when they were edited.
	 */
	void writeBack() throws PDFException;
}
