/*
 * Wraps a text array operator as an editable content element, handing state, host, content list
 * and siblings to ContentElement and computing bounds on construction.
 */
package com.solvalio.pathedit;

import com.solvalio.pdf.content.ops.TextArrayOp;
import com.solvalio.pdf.content.ops.state.GraphicsStateTracker;

import java.util.Vector;

/**
 * Text element for a text array operator.
 */
public class TextRunElement extends ContentElement {

	public TextRunElement( TextArrayOp content, GraphicsStateTracker gs, AnnotationHost parent, Vector cont, Vector frontier,
			PageContext owner ) {
		super( gs, parent, cont, frontier, content, owner );
		updateBounds( true );
	}
}
