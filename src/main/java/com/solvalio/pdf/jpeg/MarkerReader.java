package com.solvalio.pdf.jpeg;

import java.io.IOException;

/**
 * Controls the input: reads marker segments between scans and hands scan data to the scan strategy.
 */
public class MarkerReader {
	/** End of image reached; current scan fully read */
	public boolean eoi, scanComplete;
	/** What the next input step runs: the marker reader between scans, the scan strategy within one */
	public ScanProcessor scanProcessor = this::consumeMarkers;

	/** Result of the first marker read, handed out by the first process call */
	private int pending = -1;
	private boolean inHeaders;

	/**
	 * Starts reading an image: reads the markers up to the first scan.
	 */
	public int readMarkers(DecompressState state) throws JpegException, IOException {
		eoi = false;
		scanComplete = false;
		inHeaders = true;
		scanProcessor = this::consumeMarkers;
		state.headerReader.reset(state);
		// Kept so the first consumeMarkers call returns this result instead of reading again.
		pending = state.headerReader.readMarkers(state);
		return pending;
	}

	private int consumeMarkers(DecompressState state) throws JpegException, IOException {
		// After the end of image, further steps report 2 and read nothing.
		if (eoi)
			return 2;
		int rc = pending;
		pending = -1;
		if (rc < 0)
			rc = state.headerReader.readMarkers(state);
		if (rc == 1) {
			if (inHeaders) {
				// first scan: the frame is complete, decoding starts when the caller asks
				state.frameReader.read(state);
				inHeaders = false;
			} else {
				startScan(state);
			}
		} else if (rc == 2) {
			eoi = true;
			// A frame header with no scan before the end of image is corrupt.
			if (inHeaders && state.markerReader.hasFrame)
				throw new JpegException("JPEG: SOF without SOS");
		}
		return rc;
	}

	/**
	 * Sets up a scan just read: MCU geometry, tables, and the strategy that reads its data.
	 */
	public void startScan(DecompressState state) throws JpegException {
		if (state.arithCode)
			throw new JpegException("JPEG: Only Huffman coding is supported");
		state.componentCount = state.compsInScan;
		if (state.componentCount == 1) {
			ComponentInfo c = state.scanComponents[0];
			// One component: the scan is non-interleaved, each MCU is one block, and a row spans
			// the component's own width in blocks.
			state.mcusPerRow = c.widthBlocks;
			c.hSamp = 1;
			c.vSamp = 1;
			state.mcuMembership[0] = 0;
			state.blocksInMcu = 1;
		} else {
			// Interleaved: e.g. width 100, maxHSamp 2 gives 7 MCUs per row.
			state.mcusPerRow = (state.imageWidth + state.maxHSamp * 8 - 1) / (state.maxHSamp * 8);
			state.blocksInMcu = 0;
			for (int ci = 0; ci < state.componentCount; ci++) {
				ComponentInfo c = state.scanComponents[ci];
				c.hSamp = c.hSampFactor;
				c.vSamp = c.vSampFactor;
				for (int b = c.hSamp * c.vSamp; b > 0; b--) {
					// The MCU may not exceed componentLimit blocks, which is also the size of
					// mcuMembership.
					if (state.blocksInMcu >= JpegConstants.componentLimit)
						throw new JpegException("JPEG: Bad MCU size");
					state.mcuMembership[state.blocksInMcu++] = ci;
				}
			}
		}
		for (int ci = 0; ci < state.componentCount; ci++) {
			ComponentInfo c = state.scanComponents[ci];
			// The table is copied once, at the component's first scan, so a later DQT does not
			// change it.
			if (c.quantTable == null) {
				QuantTable q = c.quantTableNo < 4 ? state.quantTables[c.quantTableNo] : null;
				if (q == null)
					throw new JpegException("JPEG: No Quant Table: " + c.quantTableNo);
				c.quantTable = new QuantTable();
				System.arraycopy(q.values, 0, c.quantTable.values, 0, 64);
			}
		}
		state.entropy.decoder.start(state);
		state.mcuRow = 0;
		state.scanState.reset(state);
		scanComplete = false;
		// Until finishScan, input steps go to the scan strategy.
		scanProcessor = s -> s.scanState.strategy.decodeScan(s);
	}

	/**
	 * Ends a scan: marker segments come next.
	 */
	public void finishScan(DecompressState state) {
		scanComplete = true;
		// Back to reading markers; the next SOS starts a scan through consumeMarkers.
		scanProcessor = this::consumeMarkers;
	}
}
