package com.solvalio.image2;

/**
 * Components held as one array of samples per component, in row order.
 */
public class ComponentArray implements ComponentSource {
	private final int[][] components;
	private final int width;
	private final int count;

	public ComponentArray(int[][] components, int width, int count) {
		this.components = components;
		this.width = width;
		this.count = count;
	}

	public int getComponentCount() {
		return count;
	}

	public void readComponents(int x, int y, int[] values) {
		// Every components[c] must hold width × height samples; for example x 2, y 1, width 10
		// reads index 12.
		int i = y * width + x;
		for (int c = 0; c < count; c++)
			values[c] = components[c][i];
	}
}
