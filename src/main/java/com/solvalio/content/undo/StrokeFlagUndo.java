package com.solvalio.content.undo;

import com.solvalio.pdf.content.ops.PathPaintOp;

import javax.swing.undo.AbstractUndoableEdit;

/**
 * Records a painted path's stroke flag set to a value; undo sets the other value.
 */
public class StrokeFlagUndo extends AbstractUndoableEdit {
	private PathPaintOp op;
	private boolean value;

	public StrokeFlagUndo( PathPaintOp op, boolean value ) {
		this.op = op;
		this.value = value;
	}

	public void undo() {
		super.undo();
		// The flag is taken to have held the other value before the change, so undo always sets
		// !value.
		op.setStroke( !value );
	}

	public void redo() {
		super.redo();
		op.setStroke( value );
	}
}
