package com.solvalio.history.undo;

import com.solvalio.content.undo.InsertCommand;
import com.solvalio.pdf.content.ops.Operator;

import java.util.Vector;

/**
 * Records an operator inserted into a styled path's operators.
 */
public class AddOperatorUndo extends InsertCommand {
	/**
	 * Undo and redo are all inherited; this type only names the edit.
	 */
	public AddOperatorUndo( Operator op, Vector operators, int index ) {
		super( op, operators, index );
	}
}
