/*
 * An undoable edit that swaps a path paint operator's geometry: undo sets the before path back and
 * redo sets the after path.
 */
package com.solvalio.content.undo;

import com.solvalio.pdf.content.ops.PathPaintOp;

import javax.swing.undo.AbstractUndoableEdit;
import java.awt.geom.GeneralPath;

/**
 * Records a painted path given new geometry.
 */
public class ChangePathUndo extends AbstractUndoableEdit {
	private PathPaintOp op;
	private GeneralPath before;
	private GeneralPath after;

	public ChangePathUndo( PathPaintOp op, GeneralPath before, GeneralPath after ) {
		this.op = op;
		this.before = before;
		this.after = after;
	}

	public void undo() {
		// The super call runs first and throws when the edit cannot be undone.
		super.undo();
		op.setPath( before );
	}

	public void redo() {
		super.redo();
		op.setPath( after );
	}
}
