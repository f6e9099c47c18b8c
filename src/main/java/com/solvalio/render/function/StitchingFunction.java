/*
 * Picks the piece whose subdomain holds the input, rescales the input onto that piece's Encode
 * pair and evaluates the piece into out.
 */
package com.solvalio.render.function;

/**
 * Type 3: k one-input functions, each over a subdomain cut by Bounds, its input mapped by Encode.
 */
public class StitchingFunction extends ShadingFunction {
	private ShadingFunction[] functions;
	private float[] bounds;
	private float[] encode;

	public StitchingFunction(float[] domain, float[] range, ShadingFunction[] functions, float[] bounds, float[] encode) {
		super(domain, range);
		this.functions = functions;
		this.bounds = bounds;
		this.encode = encode;
	}

	public int getOutputCount() {
		return functions[0].getOutputCount();
	}

	protected void compute(float[] in, float[] out) {
		float x = in[0];
		int i = 0;
		// A value equal to a bound goes to the piece above it: with Bounds [0.5], x 0.5 uses piece
		// 1 over [0.5, domain high].
		while (i < bounds.length && x >= bounds[i])
			i++;
		float low = i == 0 ? domain[0] : bounds[i - 1];
		float high = i == bounds.length ? domain[1] : bounds[i];
		float t = interpolate(x, low, high, encode[2 * i], encode[2 * i + 1]);
		functions[i].evaluate(new float[] { t }, out);
	}
}
