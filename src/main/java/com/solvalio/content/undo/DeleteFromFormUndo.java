package com.solvalio.content.undo;

import com.solvalio.page.FormXObject;

import java.util.Vector;

/**
 * Records an operator about to be removed from a form XObject's operations.
 */
public class DeleteFromFormUndo extends DeleteUndo {
	private FormXObject form;

	public DeleteFromFormUndo( Object op, Vector contents, FormXObject form ) {
		super( op, contents );
		this.form = form;
	}

	/**
	 * @return the form whose operations the operator leaves
	 */
	public FormXObject getForm() {
		return form;
	}
}
