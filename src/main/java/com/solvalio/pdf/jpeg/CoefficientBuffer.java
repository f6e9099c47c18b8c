package com.solvalio.pdf.jpeg;

/**
 * The DCT coefficients of a whole image, per component, kept until every scan is read.
 */
public class CoefficientBuffer {
	/** One row of 64-coefficient blocks */
	public static class BlockRow {
		public short[][] values;

		BlockRow(int blocks) {
			// New blocks are all zero, so coefficients that no scan reaches decode as zero.
			values = new short[blocks][64];
		}
	}

	/** All block rows of one component */
	public static class ComponentData {
		public BlockRow[] rows;

		ComponentData(int blockRows, int blocksPerRow) {
			rows = new BlockRow[blockRows];
			for (int r = 0; r < blockRows; r++)
				rows[r] = new BlockRow(blocksPerRow);
		}
	}
}
