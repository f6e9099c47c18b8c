package com.solvalio.render.function;

/**
 * A PDF function (types 0, 2, 3 and 4): m inputs clipped to the domain, n outputs clipped to the
 * range when there is one.
 */
public abstract class ShadingFunction {
	protected float[] domain;
	protected float[] range;

	protected ShadingFunction(float[] domain, float[] range) {
		this.domain = domain;
		this.range = range;
	}

	public int getInputCount() {
		return domain.length / 2;
	}

	public abstract int getOutputCount();

	/**
	 * Computes the outputs from inputs already clipped to the domain.
	 */
	protected abstract void compute(float[] in, float[] out);

	public float[] evaluate(float[] in) {
		float[] out = new float[getOutputCount()];
		evaluate(in, out);
		return out;
	}

	public void evaluate(float[] in, float[] out) {
		float[] x = new float[getInputCount()];
		for (int i = 0; i < x.length; i++)
			x[i] = clip(i < in.length ? in[i] : 0, domain[2 * i], domain[2 * i + 1]);
		compute(x, out);
		if (range != null) {
			// Range may have fewer pairs than there are outputs; outputs without a pair are not
			// clipped.
			for (int i = 0; i < out.length && 2 * i + 1 < range.length; i++)
				out[i] = clip(out[i], range[2 * i], range[2 * i + 1]);
		}
	}

	static float clip(float v, float min, float max) {
		return v < min ? min : (v > max ? max : v);
	}

	/**
	 * Linear map of x from [x0, x1] to [y0, y1]; y0 when the source range is empty.
	 */
	static float interpolate(float x, float x0, float x1, float y0, float y1) {
		// Returning y0 here avoids dividing by zero.
		if (x1 == x0)
			return y0;
		return y0 + (x - x0) * (y1 - y0) / (x1 - x0);
	}

	public FunctionEvaluator getEvaluator() {
		return new FunctionEvaluator(this);
	}
}
