package com.solvalio.pdf;

import java.awt.Shape;
import java.util.Vector;

/**
 * Text selected on a page: the text itself, its outline and one quadrilateral per piece.
 */
public interface TextSelection {

	/**
	 * @return the selected text
	 */
	public String getText();

	/**
	 * @return the outline of the selection
	 */
	public Shape getSelectionShape();

	/**
	 * @return the quadrilaterals of the selection, each an array of corner points
	 */
	public Vector getQuadrilaterals();
}
