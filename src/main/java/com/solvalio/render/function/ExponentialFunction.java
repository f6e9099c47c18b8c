/*
 * Evaluates x^N between the vectors C0 and C1, giving one output per C0 entry; a missing C0 or C1
 * defaults to 0 or 1.
 */
package com.solvalio.render.function;

/**
 * Type 2: C0 + x^N * (C1 - C0).
 */
public class ExponentialFunction extends ShadingFunction {
	private float[] c0;
	private float[] c1;
	private double n;

	public ExponentialFunction(float[] domain, float[] range, float[] c0, float[] c1, double n) {
		super(domain, range);
		this.c0 = c0 == null ? new float[] { 0 } : c0;
		this.c1 = c1 == null ? new float[] { 1 } : c1;
		this.n = n;
	}

	public int getOutputCount() {
		return c0.length;
	}

	protected void compute(float[] in, float[] out) {
		// With N = 2 and x = 0.5, xn is 0.25, so C0 0 and C1 1 give 0.25.
		double xn = Math.pow(in[0], n);
		for (int i = 0; i < c0.length; i++)
			out[i] = (float) (c0[i] + xn * (c1[i] - c0[i]));
	}
}
