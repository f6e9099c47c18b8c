/*
 * Stores a blend mode as its index in NAMES and applies the matching formula to one colour
 * component at a time, backdrop cb and source cs; BlendComposite calls blend once per channel.
 */
package com.solvalio.pdf.compositing;

/**
 * A separable PDF blend function B(cb, cs) on colour values in 0..1. The no-argument form is
 * Multiply, as highlights use; unknown and non-separable names blend as Normal.
 */
public class BlendMode {
	private static final String[] NAMES = { "Normal", "Multiply", "Screen", "Overlay", "Darken", "Lighten", "ColorDodge", "ColorBurn", "HardLight",
			"SoftLight", "Difference", "Exclusion" };

	private int mode;

	public BlendMode() {
		this("Multiply");
	}

	public BlendMode(String name) {
		for (int i = 0; i < NAMES.length; i++)
			if (NAMES[i].equals(name))
				mode = i;
	}

	public boolean isNormal() {
		return mode == 0;
	}

	public float blend(float cb, float cs) {
		switch (mode) {
		case 1: return cb * cs;
		case 2: return cb + cs - cb * cs;
		// Overlay is HardLight with backdrop and source swapped.
		case 3: return hardLight(cs, cb);
		case 4: return Math.min(cb, cs);
		case 5: return Math.max(cb, cs);
		// ColorDodge: cb 0.5 with cs 0.75 gives 0.5 / 0.25 = 2, which is capped at 1.
		case 6: return cb == 0 ? 0 : (cs >= 1 ? 1 : Math.min(1, cb / (1 - cs)));
		case 7: return cb >= 1 ? 1 : (cs <= 0 ? 0 : 1 - Math.min(1, (1 - cb) / cs));
		case 8: return hardLight(cb, cs);
		case 9:
			if (cs <= 0.5f)
				return cb - (1 - 2 * cs) * cb * (1 - cb);
			// SoftLight's D term: the polynomial and the square root meet at cb 0.25, where both
			// give 0.5.
			float d = cb <= 0.25f ? ((16 * cb - 12) * cb + 4) * cb : (float) Math.sqrt(cb);
			return cb + (2 * cs - 1) * (d - cb);
		case 10: return Math.abs(cb - cs);
		case 11: return cb + cs - 2 * cb * cs;
		default: return cs;
		}
	}

	private static float hardLight(float cb, float cs) {
		return cs <= 0.5f ? cb * 2 * cs : cb + (2 * cs - 1) - cb * (2 * cs - 1);
	}
}
