package com.solvalio.pdf.content.ops;

/**
 * The operator for the word-spacing setting (Tw)
 * 
 *
 */
public interface WordSpacingOp extends NoArgOp
{
	/**
	 * Return the word-spacing
	 * 
	 * @return the word-spacing
	 */
	double getSpacing();

	/**
	 * Sets the word spacing value
	 * 
	 * @param spacing
	 */
	void setSpacing(double spacing);
}
