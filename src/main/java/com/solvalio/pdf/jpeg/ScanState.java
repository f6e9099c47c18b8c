package com.solvalio.pdf.jpeg;

/**
 * Position within the current scan and the coefficient data the scans fill.
 */
public class ScanState {
	public ScanStrategy strategy = McuScanner.instance;
	public CoefficientBuffer.ComponentData[] componentData;
	/** Blocks of the MCU being decoded */
	public short[][] workspace = new short[JpegConstants.componentLimit][];
	/** Where decoding resumes after the data ran out: MCU row within the row of MCUs, and column */
	public int resumeRow, resumeCol;
	/** MCU rows in the current row of MCUs */
	public int rowLimit;

	ScanState(DecompressState state) {
		componentData = new CoefficientBuffer.ComponentData[state.numComponents];
		for (int ci = 0; ci < state.numComponents; ci++) {
			ComponentInfo c = state.components[ci];
			// Rows and columns are rounded up to whole MCUs so a partial last MCU still has blocks
			// to fill; e.g. 5 block rows with vFactor 2 give 6.
			componentData[c.dataIndex] = new CoefficientBuffer.ComponentData(roundUp(c.heightBlocks, c.vFactor),
					roundUp(c.widthBlocks, c.hSampFactor));
		}
	}

	private static int roundUp(int a, int b) {
		return (a + b - 1) / b * b;
	}

	/**
	 * Starts a row of MCUs.
	 */
	public void reset(DecompressState state) {
		// An interleaved scan decodes one MCU row per row of MCUs; a single-component scan takes
		// vFactor block rows, or lastRowHeight in the last row.
		if (state.componentCount > 1) {
			rowLimit = 1;
		} else {
			ComponentInfo c = state.scanComponents[0];
			rowLimit = state.mcuRow < state.mcuRows - 1 ? c.vFactor : c.lastRowHeight;
		}
		resumeRow = 0;
		resumeCol = 0;
	}
}
