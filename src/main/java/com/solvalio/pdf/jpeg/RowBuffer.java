package com.solvalio.pdf.jpeg;

import java.io.IOException;

/**
 * Buffers a row group.
 */
public class RowBuffer {
	// Buffers for each component.
	public Buffers.BufferSet buffers = new Buffers.BufferSet(JpegConstants.componentLimit);

	// Buffer state.
	boolean finished;
	/**
	 * This is the next source row within the buffered row group that upsampling will read.
	 */
	int rowIndex;

	/**
	 * Allocates the buffers for each component.
	 * @throws JpegException
	 */
	public RowBuffer(DecompressState state, boolean darkness) throws JpegException {
		// Only a single-pass buffer is supported.
		if (darkness) 
			throw new JpegException("JPEG: Bad Buffer Mode");

		// Determine how much room to allocate for each buffer.
		int iMcuRows = state.iMcuRows;
		for (int ci = 0; ci < state.numComponents; ci++) {
			ComponentInfo component = state.components[ci];
			// rows is iMcu rounded down to a multiple of iMcuRows. For example, iMcu 12 with
			// iMcuRows 8 gives 8.
			int iMcu = component.vFactor * component.scaledBlockHeight;
			// Determine the total number of rows.
			int rows = iMcu / state.iMcuRows * iMcuRows;
			// Calculate the size of each buffer.
			int rowSize = component.widthBlocks * component.blockSize;
			// Allocate the plane.
			buffers.planes[ci] = new Buffers.Plane(rows);
			// Allocate buffers for the plane.
			for (int r = 0; r < rows; r++) {
				// Each row is widthBlocks * blockSize bytes. For example, 10 blocks of 8 give 80
				// bytes.
				buffers.planes[ci].rows[r] = new byte [rowSize];
			}
		}
	}



	/**
	 * @param  state  the state of the decompression
	 * @param  mode	  Can be only 0
	 * @throws JpegException
	 */
	public void setBufferMode(DecompressState state, int mode) throws JpegException {
		// Only mode 0 is valid. Resetting finished forces the next readRows to decode a fresh
		// group.
		switch (mode) {
			case 0 :
				finished = false;
				rowIndex = 0;
				return;
			default :
				throw new JpegException("JPEG: Bad Buffer Mode");
		}
	}
	

	/**
	 * Decodes rows if needed and upsamples them into the output.
	 * 
	 * @param state			the state of the decompression
	 * @param rows			output rows
	 * @param startIndex	holder of the next output row index
	 * @param endIndex		output row limit
	 * @throws JpegException
	 * @throws IOException
	 */
	public void readRows(DecompressState state, byte [][] rows, int [] startIndex, int endIndex) throws JpegException, IOException {
		// If we haven't preloaded, do it now.
		if (!finished) {
			// A result of 0 means no rows are ready yet. The output is left untouched and finished
			// stays false, so the call can be repeated.
			if (state.scanState.strategy.decodeRows (state, buffers) == 0)
				return;
			finished = true;
		}
		
		int iMcuRows = state.iMcuRows;
		// A one-element array lets the upsampler advance the source row; the value is copied back
		// afterwards.
		int [] srcRowHolder = new int [] { rowIndex };

		// Upsample.
		state.upsampler.upsample(state, buffers, srcRowHolder, iMcuRows, rows, startIndex, endIndex);
		rowIndex = srcRowHolder [0];
		// Once all iMcuRows rows are consumed, the next call decodes a new group starting at row
		// 0.
		if (rowIndex >= iMcuRows) {
			finished = false;
			rowIndex = 0;
		}
	}
}
