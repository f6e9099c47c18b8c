package com.solvalio.pdf.jpeg;

/**
 * Zigzag (coding) order to natural (row-major, 8 wide) order, for a full 8x8 block and for the
 * k x k corner blocks that shortened quantisation tables hold. Each table ends with 16 extra entries
 * of 63, so a corrupt run length cannot index past it.
 */
public class ZigZagTables {
	public static final int[] naturalOrder = build(8);
	public static final int[] naturalOrder2 = build(2);
	public static final int[] naturalOrder3 = build(3);
	public static final int[] naturalOrder4 = build(4);
	public static final int[] naturalOrder5 = build(5);
	public static final int[] naturalOrder6 = build(6);
	public static final int[] naturalOrder7 = build(7);

	private static int[] build(int k) {
		// k * k entries, then 16 padding entries of 63.
		int[] order = new int[k * k + 16];
		int n = 0;
		for (int d = 0; d < 2 * k - 1; d++) {
			// odd diagonals run down-left, even ones up-right
			for (int i = 0; i <= d; i++) {
				// The parity of the diagonal sets the direction the positions run along it.
				int row = (d & 1) != 0 ? i : d - i;
				int col = d - row;
				// Diagonals past the main one run outside the k x k corner; those cells are
				// skipped.
				if (row < k && col < k)
					order[n++] = row * 8 + col;
			}
		}
		while (n < order.length)
			order[n++] = 63;
		return order;
	}
}
