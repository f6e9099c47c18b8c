package com.solvalio.pdf.content.ops;

/**
 * 
 * Interface for a content operator that carries a spacing value.
 */

public interface SpacingValueOp extends NoArgOp
{
	/**
	 * Returns a value for this spacing operator.
	 * 
	 * @return A value for this spacing operator.
	 */
	double getSpacing();

	/**
	 * Sets the spacing for this operator.
	 * 
	 * @param spacing
	 *            The spacing for this operator.
	 */
	void setSpacing(double spacing);
}
