package com.solvalio.pdf.content.ops.visit;

import com.solvalio.pdf.content.ops.DrawOp;
import com.solvalio.pdf.content.ops.FormObject;
import com.solvalio.pdf.content.ops.RestoreStateOp;
import com.solvalio.pdf.content.ops.SaveStateOperator;
import com.solvalio.pdf.content.ops.TextOp;
import com.solvalio.pdf.content.ops.TrackedOp;
import com.solvalio.pdf.content.ops.state.GraphicsStateTracker;

import java.awt.geom.Rectangle2D;
import java.util.Stack;
import java.util.Vector;

/**
 * Walks a list of content operators, following the graphics state as the operators leave it (q and
 * Q save and restore it; shown text advances the text matrix), and hands each drawn object and each
 * form to the subclass with the state in force.
 */
public abstract class ContentVisitor {
	/** the graphics state in force at the operator being visited */
	protected GraphicsStateTracker state;
	/** the area the content is visited for, or null */
	protected Rectangle2D bounds;

	public ContentVisitor(Rectangle2D bounds) {
		this.bounds = bounds;
		// Starts from the initial graphics state; the other constructor continues from a given one
		// and leaves bounds null.
		state = new GraphicsStateTracker();
	}

	public ContentVisitor(GraphicsStateTracker state) {
		this.state = state;
	}

	public void visit(Vector content) {
		Stack saved = new Stack();
		for (int i = 0; i < content.size(); i++) {
			Object op = content.get(i);
			if (op instanceof SaveStateOperator) {
				// q pushes a copy, so later operators change only the working state.
				saved.push(state.copy());
			} else if (op instanceof RestoreStateOp) {
				// A Q with nothing saved is ignored and the current state kept.
				if (!saved.isEmpty())
					state = (GraphicsStateTracker) saved.pop();
			} else if (op instanceof TrackedOp) {
				((TrackedOp) op).track(state);
			}
			// Visited after tracking, so a " operator is seen with its spacing and new line
			// applied, and before the advance, so shown text is seen at its start point. Without a
			// font there is no advance.
			if (op instanceof FormObject)
				visitForm((FormObject) op);
			else if (op instanceof DrawOp)
				visitObject((DrawOp) op);
			// shown text moves the text matrix past it
			if (op instanceof TextOp && state.textState.font != null)
				state.textState.advance(((TextOp) op).getAdvance(state.textState));
		}
	}

	/**
	 * Called for each drawn object, with the state in force.
	 */
	protected void visitObject(DrawOp obj) {
	}

	/**
	 * Called for each form drawn, with the state in force.
	 */
	protected void visitForm(FormObject form) {
	}
}
