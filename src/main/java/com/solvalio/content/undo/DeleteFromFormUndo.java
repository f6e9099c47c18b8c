package com.solvalio.content.undo;

import com.solvalio.page.FormXObject;

import java.util.Vector;

/**
 * Records an operator about to be removed from a form XObject's operations.
 */
public class DeleteFromFormUndo extends DeleteUndo {
	/**
	 * The form is not kept; only the operator and its list are recorded.
	 */
	public DeleteFromFormUndo( Object op, Vector contents, FormXObject form ) {
		// The operator's index is read from contents here, so build this edit before removing the
		// operator.
		super( op, contents );
	}
}
