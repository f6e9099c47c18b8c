package com.solvalio.pdf.composite;

import com.solvalio.pdf.content.GraphicsRenderer;

import java.awt.Composite;

/**
 * Composite operation for printing: a printer takes only alpha composites, so blend modes and
 * soft masks are applied only when the renderer draws into an image.
 */
public class PrinterCompositeOp extends CompositeOp {
	/**
	 * Makes copyShallow and copyDeep return PrinterCompositeOp.
	 */
	protected CompositeOp newInstance() {
		return new PrinterCompositeOp();
	}

	public Composite createComposite(GraphicsRenderer r) {
		// Without an image to draw into, blend mode and soft mask are dropped and only clamped
		// alpha applies.
		if (!r.hasImage())
			return createBasicComposite();
		return super.createComposite(r);
	}
}
