package com.solvalio.pdf.content.ops;

import com.solvalio.pdf.content.ops.state.GraphicsStateTracker;

/**
 * An operator that changes the graphics state, which a tracker can follow without drawing.
 */
public interface TrackedOp extends Operator
{
	/**
	 * Implementations change only the tracker's state; ContentVisitor calls this for every tracked
	 * operator between q and Q.
	 */
	void track(GraphicsStateTracker t);
}
