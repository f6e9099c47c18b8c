package com.solvalio.pdf.jpeg;

/**
 * The tables a component is decoded with.
 */
public class ComponentTables {
	/**
	 * Quantisation values in natural order.
	 */
	public static class QuantTable {
		/**
		 * Indexed by natural (row-major) position, the same order as the coefficients the IDCT
		 * multiplies them with.
		 */
		public final int[] values = new int[64];
	}
}
