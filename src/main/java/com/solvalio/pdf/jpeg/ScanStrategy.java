package com.solvalio.pdf.jpeg;

import java.io.IOException;

/**
 * Reads the MCUs of a scan into the coefficient buffer, and turns rows of MCUs into samples.
 */
public interface ScanStrategy {
	/**
	 * Decodes the next row of MCUs of the current scan.
	 * @return 0 when the data ran out, 3 when more rows remain, 4 when the scan is done
	 */
	int decodeScan(DecompressState state) throws JpegException, IOException;

	/**
	 * Runs the inverse DCT over the next row of MCUs of every component into the buffers.
	 * @return 0 when no row is left, 3 when more rows remain, 4 after the last row
	 */
	default int decodeRows(DecompressState state, Buffers.BufferSet buffers) throws JpegException, IOException {
		// Returns 0 once every row of MCUs has been output, so extra calls do nothing.
		if (state.outputMcuRow >= state.mcuRows)
			return 0;
		for (int ci = 0; ci < state.numComponents; ci++) {
			ComponentInfo c = state.components[ci];
			CoefficientBuffer.ComponentData data = state.scanState.componentData[c.dataIndex];
			// The last row of MCUs may hold fewer block rows than vFactor.
			int blockRows = state.outputMcuRow < state.mcuRows - 1 ? c.vFactor : c.lastRowHeight;
			for (int r = 0; r < blockRows; r++) {
				// Each row of MCUs spans vFactor block rows of the component, so row r of MCU row
				// m is block row m * vFactor + r.
				short[][] blocks = data.rows[state.outputMcuRow * c.vFactor + r].values;
				for (int b = 0; b < c.widthBlocks; b++)
					c.idct.idctBlock(state, c, blocks[b], buffers.planes[ci], r * c.blockSize, b * c.blockSize);
			}
		}
		state.outputMcuRow++;
		// 4 means the row just output was the last one.
		return state.outputMcuRow < state.mcuRows ? 3 : 4;
	}
}
