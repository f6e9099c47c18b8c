package com.solvalio.render.function;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class FunctionTest {
	private static final float[] UNIT = { 0, 1 };

	@Test
	void postScriptRunsStackArithmeticAndBranches() {
		// out0 = x*y clipped, out1 = 1 if x > y else 0, out2 = (x + y) / 2 via exch/roll/index
		PostScriptFunction f = new PostScriptFunction(new float[] { 0, 1, 0, 1 }, new float[] { 0, 1, 0, 1, 0, 1 },
				"{ 2 copy mul 3 1 roll 2 copy gt { 1 } { 0 } ifelse 3 1 roll add 2 div }");
		assertArrayEquals(new float[] { 0.25f, 0f, 0.5f }, f.evaluate(new float[] { 0.5f, 0.5f }), 1e-6f);
		assertArrayEquals(new float[] { 0.4f, 1f, 0.65f }, f.evaluate(new float[] { 0.8f, 0.5f }), 1e-6f);
		// inputs are clipped to the domain, outputs to the range
		assertArrayEquals(new float[] { 1f, 0f, 1f }, f.evaluate(new float[] { 2f, 1f }), 1e-6f);
	}

	@Test
	void postScriptUnknownOperatorFails() {
		PostScriptFunction f = new PostScriptFunction(UNIT, UNIT, "{ 1 frobnicate }");
		assertThrows(IllegalArgumentException.class, () -> f.evaluate(new float[] { 0 }));
	}

	@Test
	void stitchingPicksSubfunctionAndEncodes() {
		ShadingFunction up = new ExponentialFunction(UNIT, null, new float[] { 0 }, new float[] { 1 }, 1);
		ShadingFunction sq = new ExponentialFunction(UNIT, null, new float[] { 0 }, new float[] { 1 }, 2);
		// [0, 0.5) -> up over [0 1]; [0.5, 1] -> sq over reversed [1 0]
		StitchingFunction f = new StitchingFunction(UNIT, null, new ShadingFunction[] { up, sq }, new float[] { 0.5f }, new float[] { 0, 1, 1, 0 });
		assertArrayEquals(new float[] { 0.5f }, f.evaluate(new float[] { 0.25f }), 1e-6f);
		assertArrayEquals(new float[] { 0.25f }, f.evaluate(new float[] { 0.75f }), 1e-6f);
	}

	@Test
	void sampledInterpolatesBetweenSamples() {
		// 1 input, 3 samples of 8 bits, 2 outputs each
		byte[] data = { 0, (byte) 255, (byte) 255, 0, 0, (byte) 255 };
		SampledFunction f = new SampledFunction(UNIT, new float[] { 0, 1, 0, 1 }, new int[] { 3 }, 8, null, null, data);
		assertArrayEquals(new float[] { 0.5f, 0.5f }, f.evaluate(new float[] { 0.25f }), 1e-6f);
		assertArrayEquals(new float[] { 0f, 1f }, f.evaluate(new float[] { 1f }), 1e-6f);
	}
}
