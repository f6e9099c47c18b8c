package com.solvalio.pdf.jpeg;

import java.io.IOException;

/**
 * Standard strategy for scanning MCU (minimum coding units).
 */
public class McuScanner implements ScanStrategy {
	
	public static final McuScanner instance = new McuScanner();
	
	@Override
	public int decodeScan(DecompressState state) throws JpegException, IOException {
		ScanState scanState = state.scanState;
		
		// The array is sized 4, so a scan may list at most 4 components.
		CoefficientBuffer.ComponentData[] compData = new CoefficientBuffer.ComponentData [4];
		int[] mcuRowOffsets = new int[4];
		for (int ci = 0; ci < state.componentCount; ci++) {
			ComponentInfo component = state.scanComponents[ci];
			compData[ci] = scanState.componentData[component.dataIndex];
			// This is the first block row of the current MCU row for this component, scaled by its
			// vertical factor.
			mcuRowOffsets[ci] = state.mcuRow * component.vFactor;
		}

		// The outer loop handles each MCU row.
		for (int mcuRow = scanState.resumeRow; mcuRow < scanState.rowLimit; mcuRow++) {
			
			// The inner loop handles each MCU within the row.
			for (int mcuCol = scanState.resumeCol; mcuCol < state.mcusPerRow; mcuCol++) {
				
				// Collect the blocks of a single MCU.
				int mcuDataIndex = 0;
				for (int ci = 0; ci < state.componentCount; ci++) {
					ComponentInfo component = state.scanComponents[ci];
					int blockOffset = mcuCol * component.hSamp;
					int bi, r;
					for (r = 0; r < component.vSamp; r++) {
						// The block row is the sum of the MCU row, the vertical sample r and the
						// component's base offset.
						CoefficientBuffer.BlockRow blockRow = compData[ci].rows [r + mcuRow + mcuRowOffsets [ci]];
						for (bi = 0; bi < component.hSamp; bi++) {
							// The workspace is filled component by component, then row by row,
							// then left to right, and the entropy decoder receives it in that
							// order.
							scanState.workspace[mcuDataIndex++] = blockRow .values [blockOffset + bi];
						}
					}
				}

				// Try to decode a single MCU.
				if (!state.entropy.decoder.decode(state, scanState.workspace)) {
					// Bailout.
					// Save position.
					scanState.resumeRow = mcuRow;
					// Saving the row and column lets the next call resume at this exact MCU. A
					// return of 0 means decoding was suspended.
					scanState.resumeCol = mcuCol;
					return 0;
				}
			}
			
			// Reset the column when we hit end of an MCU.
			scanState.resumeCol = 0;
		}
		
		// Move up to next row.
		state.mcuRow++;
		
		// Go back to scanning if we have another MCU to process.
		if (state.mcuRow < state.mcuRows) {
			// Reset the scan state.
			scanState.reset (state);
			// A return of 3 means more MCU rows remain. A return of 4 is reached only after
			// finishScan.
			return 3;
		}
		
		// We're done with the scan.
		state.markers.finishScan (state);
		return 4;
	}
}
