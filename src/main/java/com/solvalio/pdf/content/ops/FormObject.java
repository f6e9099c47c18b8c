package com.solvalio.pdf.content.ops;

import com.solvalio.page.FormXObject;

/**
 * An operator that draws a form XObject.
 */
public interface FormObject extends DrawOp
{
	FormXObject getFormXObject();
}
