package com.solvalio.undo.edits;

import com.solvalio.pdf.content.ops.TextArrayOp;
import com.solvalio.pdf.content.ops.TextContentOp;
import com.solvalio.pdf.content.ops.TextShowOperator;

import javax.swing.undo.AbstractUndoableEdit;

/**
 * Records a change to a text operator. Kind 2 is made before its codes are replaced and keeps the
 * old ones; kinds 0 (font, size or spacing) and 1 (line width) are made after a change that
 * leaves its cached layout stale, which undo and redo drop again.
 */
public class ContentEdit extends AbstractUndoableEdit {
	private TextContentOp op;
	private int kind;
	private Object codes;

	public ContentEdit( TextContentOp op, int kind ) {
		this.op = op;
		this.kind = kind;
		if (kind == 2) {
			// Kind 2 takes the codes now, before the caller replaces them.
			codes = getCodes();
		}
	}

	public void undo() {
		super.undo();
		swapCodes();
	}

	public void redo() {
		super.redo();
		swapCodes();
	}

	private void swapCodes() {
		if (kind == 2) {
			// The current codes are kept so the next undo or redo swaps them back; each call
			// toggles.
			Object current = getCodes();
			if (op instanceof TextArrayOp) {
				((TextArrayOp) op).setOperands( (com.solvalio.pdf.objects.PdfArray) codes );
			} else {
				op.setChars( (char[]) codes );
			}
			codes = current;
		}
		// Every kind drops the cached layout, which the restored values make stale.
		op.resetStroke();
	}

	private Object getCodes() {
		// An operator that is not a TextArrayOp must be a TextShowOperator, or the cast throws.
		return op instanceof TextArrayOp ? (Object) ((TextArrayOp) op).getOperands() : ((TextShowOperator) op).getChars();
	}
}
