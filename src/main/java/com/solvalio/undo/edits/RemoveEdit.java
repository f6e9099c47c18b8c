package com.solvalio.undo.edits;

import com.solvalio.content.undo.DeleteUndo;

import java.util.Vector;

/**
 * Records an operator about to be removed from a text element's content.
 */
public class RemoveEdit extends DeleteUndo {
	/**
	 * Hands the operator and the content Vector to DeleteUndo unchanged.
	 */
	public RemoveEdit( Object op, Vector contents ) {
		super( op, contents );
	}
}
