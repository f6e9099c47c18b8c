package com.solvalio.content.transform;

import com.solvalio.pdf.content.ops.Operator;
import com.solvalio.pdf.content.ops.ConcatMatrixOp;

import java.awt.geom.AffineTransform;
import java.util.Vector;

public class ContentTranslator {
	public static int MODE_NONE = 0;
	public static int MODE_FIRST = 1;
	public static int MODE_SECOND = 2;
	// Operators that make up this content stream.
	private Vector items; //Operator
	// Index of the page this set of operations belongs to.
	private int pageIndex;
	
	public ContentTranslator (Vector items, int pageIndex) {
		this.items = items;
		this.pageIndex = pageIndex;
	}
	
	/**
	 * Returns copies of the operators, so the source list is left untouched.
	 */
	public Vector translate(int offsetX, int offsetY) {
		Vector newOps = new Vector();
		Operator op;
		for (int i = 0; i < items.size(); i++) {
			op = (Operator)items.get(i);
			newOps.add (op.copy());
		}
		
		//now insert the translation op
		AffineTransform af = new AffineTransform();
		af.translate (offsetX, offsetY);
		// The translation is inserted at index 1, after the first copied operator, so it applies
		// to everything that follows; an empty list receives it as its only operator.
		newOps.insertElementAt(new ConcatMatrixOp (af), Math.min(1, newOps.size()));
		
		return newOps;
	}

	public int getPageIndex() {
		return pageIndex;
	}
}
