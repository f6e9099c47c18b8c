package com.solvalio.pdf.composite;

/**
 * Composite operation for screens and images: blend modes and soft masks are applied.
 */
public class ScreenCompositeOp extends CompositeOp {
	/**
	 * Makes copyShallow and copyDeep return ScreenCompositeOp.
	 */
	protected CompositeOp newInstance() {
		return new ScreenCompositeOp();
	}
}
