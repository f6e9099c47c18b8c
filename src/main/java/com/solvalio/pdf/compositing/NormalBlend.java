package com.solvalio.pdf.compositing;

/**
 * The Normal blend: the source colour.
 */
public class NormalBlend extends BlendMode {
	public NormalBlend() {
		// Same as new BlendMode("Normal"): isNormal returns true.
		super("Normal");
	}
}
