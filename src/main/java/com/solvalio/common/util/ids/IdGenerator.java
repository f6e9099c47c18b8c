package com.solvalio.common.util.ids;

/**
 * Numbers ids one after another, from the number it starts at.
 */
public class IdGenerator {
	private int id;

	public IdGenerator(int start) {
		id = start;
	}

	/**
	 * Moves on to the next id.
	 */
	public void advance() {
		// Wraps to Integer.MIN_VALUE after Integer.MAX_VALUE.
		id++;
	}

	public int getId() {
		return id;
	}
}
