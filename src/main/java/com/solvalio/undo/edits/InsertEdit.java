package com.solvalio.undo.edits;

import com.solvalio.content.undo.InsertCommand;

import java.util.Vector;

/**
 * Records an operator, or a list of operators, inserted into a text element's content.
 */
public class InsertEdit extends InsertCommand {
	/**
	 * All behaviour is InsertCommand's; the arguments pass through unchanged.
	 */
	public InsertEdit( Object inserted, Vector contents, int index ) {
		super( inserted, contents, index );
	}
}
