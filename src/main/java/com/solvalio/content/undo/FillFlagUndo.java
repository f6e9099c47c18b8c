package com.solvalio.content.undo;

import com.solvalio.pdf.content.ops.PathPaintOp;

import javax.swing.undo.AbstractUndoableEdit;

/**
 * Records a painted path's fill flag set to a value; undo sets the other value.
 */
public class FillFlagUndo extends AbstractUndoableEdit {
	private PathPaintOp op;
	private boolean value;

	public FillFlagUndo( PathPaintOp op, boolean value ) {
		this.op = op;
		this.value = value;
	}

	public void undo() {
		super.undo();
		// The flag is taken to have held the other value before the change, so undo always sets
		// !value.
		op.setFill( !value );
	}

	public void redo() {
		super.redo();
		op.setFill( value );
	}
}
