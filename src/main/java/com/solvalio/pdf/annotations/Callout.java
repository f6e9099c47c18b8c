package com.solvalio.pdf.annotations;


/**
 * A free text annotation with a callout line.
 */
public interface Callout extends FreeText {
	/**
	 * A Callout is also a FreeText, so FreeText's methods apply to it too.
	 */
	double getContentHeight();

	void setDimension(double dimension);
}
