package com.solvalio.render.function;

import com.solvalio.pdf.PDFException;

/**
 * Evaluates one function for one painting job, remembering the last input so that runs of equal
 * parameters (as in shadings) cost one evaluation.
 */
public class FunctionEvaluator {
	private ShadingFunction function;
	private float[] lastIn;
	private float[] lastOut;

	public FunctionEvaluator(ShadingFunction function) {
		this.function = function;
	}

	/**
	 * @param out the array to fill, or null for a new one
	 * @return the outputs
	 */
	public float[] evaluate(float[] in, float[] out) throws PDFException {
		if (out == null)
			out = new float[function.getOutputCount()];
		// Inputs are compared by value, so a caller reusing one array with new numbers still
		// misses the cache.
		if (lastIn == null || !java.util.Arrays.equals(lastIn, in)) {
			try {
				lastOut = function.evaluate(in);
			} catch (RuntimeException ex) {
				// Any RuntimeException of the function becomes a PDFException, and the cache keeps
				// its earlier entry.
				throw new PDFException("Function evaluation failed: " + ex.getMessage());
			}
			// Stored only after success and as a copy, so later changes to the caller's array
			// cannot fake a hit.
			lastIn = in.clone();
		}
		// Copied, so the caller never holds the cached array. Entries of out beyond lastOut are
		// left as they were.
		System.arraycopy(lastOut, 0, out, 0, Math.min(out.length, lastOut.length));
		return out;
	}
}
