package com.solvalio.pdf.content.ops;

/**
 * An operator that sets a colour or a colour space.
 */
public interface ColorOp extends TrackedOp
{
	/**
	 * @return true if it sets the stroke colour or space, false for the fill
	 */
	boolean isStrokeColor();
}
