package com.solvalio.pdf.content.ops;

/**
 * Interface for a tracked content operator that can negate its operation
 *
 */
public interface NoArgOp extends TrackedOp
{
	/**
	 * Negate the underlying operation
	 */
	void negate();
}
