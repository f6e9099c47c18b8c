package com.solvalio.image2;

import java.util.Arrays;

/**
 * Remembers the colours of recently converted component values, one entry per hash slot.
 */
public class ColorCache {
	private final int[][] keys;
	private final int[] colors;

	public ColorCache(int size) {
		// A size below 1 becomes one slot, so the modulo in slot never divides by zero.
		keys = new int[Math.max(1, size)][];
		colors = new int[keys.length];
	}

	private int slot(int[] components) {
		// The mask clears the sign bit, so a negative hash still gives a slot from 0 to length −
		// 1.
		return (Arrays.hashCode(components) & 0x7FFFFFFF) % keys.length;
	}

	/**
	 * @return the colour stored for these components, or null
	 */
	public Integer lookup(int[] components) {
		int s = slot(components);
		// An empty slot holds null, which never equals a key, so the result is null.
		return Arrays.equals(keys[s], components) ? Integer.valueOf(colors[s]) : null;
	}

	public void store(int[] components, int color) {
		int s = slot(components);
		// The key is cloned so a caller reusing its array cannot change it; a new entry overwrites
		// the slot.
		keys[s] = components.clone();
		colors[s] = color;
	}
}
