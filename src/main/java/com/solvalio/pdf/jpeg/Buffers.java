package com.solvalio.pdf.jpeg;

/**
 * Sample buffers: a plane holds rows of one component.
 */
public class Buffers {
	public static class Plane {
		public byte[][] rows;

		public Plane(int rowCount) {
			// Only the row array is made; every row stays null until something assigns it.
			rows = new byte[rowCount][];
		}
	}

	public static class BufferSet {
		public Plane[] planes;

		public BufferSet(int count) {
			planes = new Plane[count];
		}
	}
}
