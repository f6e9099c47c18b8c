package com.solvalio.content.undo;

import javax.swing.undo.AbstractUndoableEdit;
import java.util.Vector;

/**
 * Records an operator about to be removed from a content list; made before the removal, it keeps
 * the operator's index. Undo puts it back there; redo removes it again.
 */
public class DeleteUndo extends AbstractUndoableEdit {
	private Object op;
	private Vector contents;
	private int index;

	public DeleteUndo( Object op, Vector contents ) {
		this.op = op;
		this.contents = contents;
		// This must run before the removal. The index is -1 if op is not in contents, and undo
		// then puts nothing back.
		index = contents.indexOf( op );
	}

	public void undo() {
		super.undo();
		// The index is capped at the current size, so a list that has shrunk since gets the
		// operator at its end.
		if( index >= 0 ) contents.insertElementAt( op, Math.min( index, contents.size() ) );
	}

	public void redo() {
		super.redo();
		// Vector.remove(Object) drops only the first element equal to op.
		contents.remove( op );
	}
}
