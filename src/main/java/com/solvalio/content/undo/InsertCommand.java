package com.solvalio.content.undo;

import javax.swing.undo.AbstractUndoableEdit;
import java.util.List;
import java.util.Vector;

/**
 * Records operators inserted into a content list: one operator, or a list of them inserted in a
 * row. Undo takes them out again; redo puts them back at the index.
 */
public class InsertCommand extends AbstractUndoableEdit {
	private Object inserted;
	private Vector contents;
	private int index;

	/**
	 * @param inserted
	 *            the operator, or a List of operators, placed at index
	 */
	public InsertCommand( Object inserted, Vector contents, int index ) {
		this.inserted = inserted;
		this.contents = contents;
		this.index = index;
	}

	public void undo() {
		super.undo();
		// removeAll drops every element equal to an inserted one, including equal elements that
		// were in the list before.
		if( inserted instanceof List ) contents.removeAll( (List)inserted );
		else contents.remove( inserted );
	}

	public void redo() {
		super.redo();
		// Both branches need index <= contents.size() when redo runs, or Vector throws
		// ArrayIndexOutOfBoundsException. A List is inserted as a block starting at index.
		if( inserted instanceof List ) contents.addAll( index, (List)inserted );
		else contents.insertElementAt( inserted, index );
	}
}
