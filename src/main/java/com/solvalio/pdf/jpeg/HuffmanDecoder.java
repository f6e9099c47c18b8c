package com.solvalio.pdf.jpeg;

import java.io.IOException;

import com.solvalio.logging.Log;

/**
 * Decodes the Huffman coded MCUs of a scan: sequential, or one pass of a progressive image (DC or
 * AC band, first pass or refinement). Past the end of the data, or at a marker, it reads zero bits,
 * so a truncated image decodes with its missing part left flat.
 */
public class HuffmanDecoder {
	private int bitBuffer, bitsLeft;
	private final int[] lastDc = new int[4];
	private int restartsToGo, eobRun;
	private boolean warned;

	/**
	 * Prepares for a new scan.
	 */
	public void start(DecompressState state) throws JpegException {
		boolean dcBand = state.spectralStart == 0;
		// A progressive DC scan must end at 0. An AC scan must end by 63 and carry a single
		// component.
		if (state.progressive && (dcBand ? state.spectralEnd != 0 : state.spectralEnd > 63 || state.componentCount != 1))
			throw new JpegException("JPEG: Bad Progression: " + state.spectralStart + "-" + state.spectralEnd);
		for (int ci = 0; ci < state.componentCount; ci++) {
			ComponentInfo c = state.scanComponents[ci];
			// DC refinement reads raw bits, so only sequential scans and first DC passes need a DC
			// table.
			if (!state.progressive || dcBand && state.approxHigh == 0)
				check(state.dcHuffTables, c.dcTableNo);
			if (!state.progressive || !dcBand)
				check(state.acHuffTables, c.acTableNo);
			// DC predictions start from zero in every scan.
			lastDc[ci] = 0;
		}
		bitBuffer = 0;
		bitsLeft = 0;
		eobRun = 0;
		restartsToGo = state.restartInterval;
	}

	private static void check(HuffmanTable[] tables, int no) throws JpegException {
		if (no < 0 || no >= 4 || tables[no] == null)
			throw new JpegException("JPEG: No Huffman Table: " + no);
		if (tables[no].maxCode == null)
			tables[no].derive();
	}

	/**
	 * Decodes one MCU into the given blocks (coefficients in natural order, not dequantised).
	 * @return false when the data ran out at a restart marker
	 */
	public boolean decode(DecompressState state, short[][] blocks) throws JpegException, IOException {
		if (state.restartInterval != 0) {
			if (restartsToGo == 0) {
				// drop the bits padding the last interval and read the restart marker
				bitsLeft = 0;
				// The data ended where the restart marker should be; the caller stops the scan.
				if (!state.markerReader.readRestartMarker(state))
					return false;
				// Every restart interval begins with zero predictors and no pending end-of-band
				// run.
				for (int ci = 0; ci < 4; ci++)
					lastDc[ci] = 0;
				eobRun = 0;
				restartsToGo = state.restartInterval;
			}
			restartsToGo--;
		}
		if (state.progressive) {
			if (state.spectralStart == 0)
				decodeDc(state, blocks);
			else if (state.approxHigh == 0)
				decodeAcFirst(state, blocks[0]);
			else
				decodeAcRefine(state, blocks[0]);
			return true;
		}
		for (int b = 0; b < state.blocksInMcu; b++) {
			short[] block = blocks[b];
			int ci = state.mcuMembership[b];
			ComponentInfo c = state.scanComponents[ci];
			// The DC symbol is the bit size of the difference from the component's previous DC
			// value.
			int s = decodeSymbol(state, state.dcHuffTables[c.dcTableNo]);
			if (s != 0)
				s = extend(getBits(state, s), s);
			lastDc[ci] += s;
			block[0] = (short) lastDc[ci];
			HuffmanTable ac = state.acHuffTables[c.acTableNo];
			for (int k = 1; k < 64; k++) {
				s = decodeSymbol(state, ac);
				// High nibble: zero run before the coefficient. Low nibble: its bit size.
				int r = s >> 4;
				s &= 15;
				if (s != 0) {
					k += r;
					block[ZigZagTables.naturalOrder[k]] = (short) extend(getBits(state, s), s);
				} else {
					// Run 0 with size 0 ends the block. Run 15 with size 0 skips 16 zeros: 15 here
					// plus the loop step.
					if (r != 15)
						break;
					k += 15;
				}
			}
		}
		return true;
	}

	/** DC coefficients of a progressive image: first pass (shifted by Al) or one more bit */
	private void decodeDc(DecompressState state, short[][] blocks) throws IOException {
		for (int b = 0; b < state.blocksInMcu; b++) {
			int ci = state.mcuMembership[b];
			if (state.approxHigh != 0) {
				// Refinement: one raw bit per block supplies bit approxLow of the DC value.
				if (getBits(state, 1) != 0)
					blocks[b][0] |= 1 << state.approxLow;
				continue;
			}
			int s = decodeSymbol(state, state.dcHuffTables[state.scanComponents[ci].dcTableNo]);
			if (s != 0)
				s = extend(getBits(state, s), s);
			lastDc[ci] += s;
			// The first pass stores the value scaled back up by the successive approximation
			// shift.
			blocks[b][0] = (short) (lastDc[ci] << state.approxLow);
		}
	}

	/** First pass over a band of AC coefficients of one block; runs of empty blocks count in eobRun */
	private void decodeAcFirst(DecompressState state, short[] block) throws IOException {
		// This block falls inside an end-of-band run: nothing is coded for it.
		if (eobRun > 0) {
			eobRun--;
			return;
		}
		HuffmanTable ac = state.acHuffTables[state.scanComponents[0].acTableNo];
		for (int k = state.spectralStart; k <= state.spectralEnd; k++) {
			int s = decodeSymbol(state, ac);
			int r = s >> 4;
			s &= 15;
			if (s != 0) {
				k += r;
				block[ZigZagTables.naturalOrder[k]] = (short) (extend(getBits(state, s), s) << state.approxLow);
			} else if (r == 15) {
				k += 15;
			} else {
				// Run of 2^r plus r more bits, counting this block; e.g. r = 2 with bits 01 gives
				// 5 blocks, 4 still to skip.
				eobRun = (1 << r) - 1;
				if (r != 0)
					eobRun += getBits(state, r);
				break;
			}
		}
	}

	/** Refinement pass: one more bit of the known coefficients, and new coefficients of magnitude 1 */
	private void decodeAcRefine(DecompressState state, short[] block) throws IOException {
		// Values added for a refinement bit, e.g. approxLow 1 gives +2 and -2.
		int p1 = 1 << state.approxLow, m1 = -1 << state.approxLow;
		int k = state.spectralStart, end = state.spectralEnd;
		HuffmanTable ac = state.acHuffTables[state.scanComponents[0].acTableNo];
		if (eobRun == 0) {
			for (; k <= end; k++) {
				int s = decodeSymbol(state, ac);
				int r = s >> 4;
				s &= 15;
				if (s != 0) {
					// A new coefficient is always magnitude 1 at this bit position; one bit gives
					// its sign.
					s = getBits(state, 1) != 0 ? p1 : m1;
				} else if (r != 15) {
					// Unlike the first pass, this count includes the current block, which the
					// refinement below handles and the decrement removes.
					eobRun = 1 << r;
					if (r != 0)
						eobRun += getBits(state, r);
					break;
				}
				// skip r zero coefficients, refining the nonzero ones on the way
				do {
					int pos = ZigZagTables.naturalOrder[k];
					if (block[pos] != 0)
						refine(state, block, pos, p1, m1);
					else if (--r < 0)
						break;
					k++;
				} while (k <= end);
				// The new coefficient goes at the zero position where the run ended.
				if (s != 0 && k <= end)
					block[ZigZagTables.naturalOrder[k]] = (short) s;
			}
		}
		if (eobRun > 0) {
			for (; k <= end; k++) {
				int pos = ZigZagTables.naturalOrder[k];
				if (block[pos] != 0)
					refine(state, block, pos, p1, m1);
			}
			eobRun--;
		}
	}

	private void refine(DecompressState state, short[] block, int pos, int p1, int m1) throws IOException {
		// A correction bit counts only if that bit is not yet set, and moves the value away from
		// zero.
		if (getBits(state, 1) != 0 && (block[pos] & p1) == 0)
			block[pos] += block[pos] >= 0 ? p1 : m1;
	}

	private static int extend(int v, int s) {
		// Turns s raw bits into a signed value; e.g. s = 3: 2 gives -5, 5 gives 5.
		return v < (1 << (s - 1)) ? v - (1 << s) + 1 : v;
	}

	private int decodeSymbol(DecompressState state, HuffmanTable t) throws IOException {
		int code = getBits(state, 1);
		int l = 1;
		// Grows the code one bit at a time until it fits the largest code of its length; the
		// sentinel at length 17 always ends the search.
		while (code > t.maxCode[l]) {
			code = (code << 1) | getBits(state, 1);
			l++;
		}
		// No code matched: symbol 0 is used and the warning appears once per decoder.
		if (l > 16) {
			if (!warned)
				Log.warn("JPEG: Corrupt Huffman data");
			warned = true;
			return 0;
		}
		return t.values[t.valueIndex[l] + code - t.minCode[l]];
	}

	private int getBits(DecompressState state, int n) throws IOException {
		while (bitsLeft < n) {
			int b = 0;
			// Once a marker has been seen, no more bytes are read and zero bits are fed instead.
			if (state.unreadMarker == 0) {
				b = state.input.readByte();
				if (b == 0xFF) {
					int next;
					do {
						next = state.input.readByte();
					} while (next == 0xFF);
					// FF followed by 00 is a stuffed data byte, so b keeps the value FF.
					if (next != 0) {
						// a marker ends the entropy data: it is read next by the marker reader
						state.unreadMarker = next < 0 ? 0 : next;
						b = 0;
					}
				} else if (b < 0) {
					b = 0;
				}
			}
			// Only the low bitsLeft bits are used. With n at most 16, the buffer never needs more
			// than 23 bits.
			bitBuffer = (bitBuffer << 8) | b;
			bitsLeft += 8;
		}
		bitsLeft -= n;
		return (bitBuffer >> bitsLeft) & ((1 << n) - 1);
	}
}
