/*
 * Checks the frame header values held in DecompressState and works out each component's geometry
 * from them: the largest sampling factors, its size in blocks, the block rows in its last MCU row,
 * and the image's MCU row count.
 */
package com.solvalio.pdf.jpeg;

/**
 * Works out the image geometry once the frame header is read.
 */
public class FrameReader {
	public void read(DecompressState state) throws JpegException {
		// Without a frame header nothing is checked or set.
		if (!state.markerReader.hasFrame)
			return;
		if (state.dataPrecision != 8)
			throw new JpegException("JPEG: Bad Precision: " + state.dataPrecision);
		if (state.numComponents > JpegConstants.componentLimit)
			throw new JpegException("JPEG: Too many components: " + state.numComponents);
		state.maxHSamp = 1;
		state.maxVSamp = 1;
		for (int ci = 0; ci < state.numComponents; ci++) {
			ComponentInfo c = state.components[ci];
			if (c.hSampFactor < 1 || c.hSampFactor > 4 || c.vSampFactor < 1 || c.vSampFactor > 4)
				throw new JpegException("JPEG: Bad Sampling");
			state.maxHSamp = Math.max(state.maxHSamp, c.hSampFactor);
			state.maxVSamp = Math.max(state.maxVSamp, c.vSampFactor);
		}
		int size = JpegConstants.DCT_SIZE;
		for (int ci = 0; ci < state.numComponents; ci++) {
			ComponentInfo c = state.components[ci];
			c.dataIndex = c.componentIndex;
			c.vFactor = c.vSampFactor;
			c.blockSize = size;
			c.scaledBlockHeight = size;
			// Rounding up counts partial blocks: width 100, factor 1, largest factor 2 and a block
			// size of 8 give ceil(100 / 16) = 7.
			c.widthBlocks = ceilDiv(state.imageWidth * c.hSampFactor, state.maxHSamp * size);
			c.heightBlocks = ceilDiv(state.imageHeight * c.vSampFactor, state.maxVSamp * size);
			// A remainder of 0 means the last MCU row is full: 7 block rows with factor 2 leave 1.
			c.lastRowHeight = c.heightBlocks % c.vSampFactor == 0 ? c.vSampFactor : c.heightBlocks % c.vSampFactor;
			c.quantTable = null;
			c.idct = Idct8.instance;
		}
		state.mcuRows = ceilDiv(state.imageHeight, state.maxVSamp * size);
	}

	private static int ceilDiv(int a, int b) {
		return (a + b - 1) / b;
	}
}
