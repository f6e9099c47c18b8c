/*
 * An undoable edit that sets the clip operator's path back to the shape it had before, or forward
 * to the new one.
 */
package com.solvalio.history.undo;

import com.solvalio.pdf.content.ops.ClipRectOperator;

import javax.swing.undo.AbstractUndoableEdit;
import java.awt.Shape;

/**
 * Records a clip operator given a new path.
 */
public class SetHandleGeometryUndo extends AbstractUndoableEdit {
	private ClipRectOperator clip;
	private Shape before;
	private Shape after;

	public SetHandleGeometryUndo( ClipRectOperator clip, Shape before, Shape after ) {
		this.clip = clip;
		this.before = before;
		this.after = after;
	}

	public void undo() {
		// super.undo runs first so an edit that cannot be undone throws before the clip is
		// touched.
		super.undo();
		clip.setClip( before );
	}

	public void redo() {
		super.redo();
		clip.setClip( after );
	}
}
