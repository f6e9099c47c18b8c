/*
 * Parses the marker segments at the head of a JPEG stream into a shared DecompressState, one
 * segment per loop pass, and stops when a scan begins, the image ends or the input runs dry.
 * readMarkers drives the work: it obtains the next marker (the very first must be SOI), dispatches
 * on its code to a reader that consumes the segment body and fills frame, table, restart or APP
 * fields, then clears unreadMarker so the next pass searches again. Readers return false when
 * readByte gives -1, and readMarkers reports that as 0. During scan decoding, readRestartMarker
 * and resync reuse the same marker finder to check restart markers, cycling RST0 to RST7 through
 * restartIndex. The SOI, frame, skip and restart flags are always reached through
 * state.markerReader, so that field and the instance whose reset was called must be the same
 * object for the flags to line up.
 */
package com.solvalio.pdf.jpeg;

import java.io.IOException;

import com.solvalio.logging.Log;

/**
 * Keeps marker bookkeeping between calls (skipped bytes, restart position, SOI and frame flags);
 * every parsed header value goes into DecompressState instead.
 */
public class JpegMarkerReader {

	/**
	 * size of APP0 JFIF segment less the length and type fields
	 */
	private static final int JFIF_SIZE = 14;

	/**
	 * size of APP14 Adobe segment less the length and type fields
	 */
	private static final int ADOBE_SIZE = 12;

	/**
	 * size of buffer for startOfApp
	 */
	private static final int APP_HEADER_SIZE = 14;

	/**
	 * markers
	 */
	private static final int SOF0_BASELINE = 0xc0;
	private static final int SOF1_EXTENDED = 0xc1;
	private static final int SOF2_PROGRESSIVE = 0xc2;
	private static final int SOF3_LOSSLESS = 0xc3;
	private static final int SOF5 = 0xc5;
	private static final int SOF6 = 0xc6;
	private static final int SOF7 = 0xc7;
	/**
	 * 0xC8 sits inside the SOF code range but is handled by readMarkers together with the
	 * unsupported frame types.
	 */
	private static final int JPG_MARKER = 0xc8;
	private static final int SOF9_ARITHMETIC = 0xc9;
	private static final int SOF10 = 0xca;
	private static final int SOF11 = 0xcb;
	private static final int SOF13 = 0xcd;
	private static final int SOF14 = 0xce;
	private static final int SOF15 = 0xcf;
	private static final int DHT_MARKER = 0xc4;
	private static final int DAC_MARKER = 0xcc;
	/**
	 * RST0 to RST7 must stay consecutive: readRestartMarker and resync compute RST0 plus an index
	 * kept in the range 0 to 7.
	 */
	private static final int RST0 = 0xd0;
	private static final int RST1 = 0xd1;
	private static final int RST2 = 0xd2;
	private static final int RST3 = 0xd3;
	private static final int RST4 = 0xd4;
	private static final int RST5 = 0xd5;
	private static final int RST6 = 0xd6;
	private static final int RST7 = 0xd7;
	private static final int SOI_MARKER = 0xd8;
	private static final int EOI_MARKER = 0xd9;
	private static final int SOS_MARKER = 0xda;
	private static final int DQT_MARKER = 0xdb;
	private static final int DNL_MARKER = 0xdc;
	private static final int DRI_MARKER = 0xdd;
	private static final int DHP_MARKER = 0xde;
	private static final int EXP_MARKER = 0xdf;
	private static final int APP0 = 0xe0;
	private static final int APP1 = 0xe1;
	private static final int APP2 = 0xe2;
	private static final int APP3 = 0xe3;
	private static final int APP4 = 0xe4;
	private static final int APP5 = 0xe5;
	private static final int APP6 = 0xe6;
	private static final int APP7 = 0xe7;
	private static final int APP8 = 0xe8;
	private static final int APP9 = 0xe9;
	private static final int APP10 = 0xea;
	private static final int APP11 = 0xeb;
	private static final int APP12 = 0xec;
	private static final int APP13 = 0xed;
	private static final int APP14 = 0xee;
	private static final int APP15 = 0xef;
	private static final int JPG0 = 0xf0;
	private static final int LSE_MARKER = 0xf8;
	private static final int JPG13 = 0xfd;
	private static final int COM_MARKER = 0xfe;
	/**
	 * TEM has no length field or body, which is why readMarkers can ignore it without reading
	 * anything.
	 */
	private static final int TEM_MARKER = 0x01;

	private static final int NO_MARKER_LIMIT = 0x100;

	/**
	 * bytes skipped between markers
	 */
	int skippedBytes;

	/**
	 * restart marker counter (mod 8)
	 */
	int restartIndex;

	int spectralHighState;

	/**
	 * SOI and SOF markers seen so far
	 */
	boolean hasSoi, hasFrame;

	/**
	 * Clears the given state's components, scan count and pending marker along with this
	 * instance's flags, so the next readMarkers call starts by expecting SOI.
	 */
	public JpegMarkerReader(DecompressState state) {
		reset(state);
	}

	/**
	 * Reads marker segments up to the next scan or the end of the image.
	 * @return 0 if the data ran out, 1 at the start of a scan, 2 at the end of the image
	 */
	public int readMarkers(DecompressState state) throws JpegException, IOException {

		// Each pass handles one segment; a non-zero unreadMarker means the marker bytes were
		// already consumed but the segment body was not, as after readSoi or a resync that kept a
		// marker pending.
		while (true) {
			/* process next segment */
			if (state.unreadMarker == 0 ) {
				// Before SOI, the next two bytes must be the SOI marker itself; after it, bytes
				// ahead of a marker are skipped and counted by findNextMarker.
				if (!state.markerReader.hasSoi) {
					if (!readSoi(state))
						return 0;
				} else if (!findNextMarker(state))
					return 0;
			}

			switch (state.unreadMarker) {

			// The flags are baseline, progressive and arithmetic in that order: SOF2 sets only
			// progressive, SOF9 only arithmetic, and SOF10 sets progressive and arithmetic
			// together.
			case SOF0_BASELINE:
				if (!readFrameHeader(state, true, false, false))
					return 0;
				break;

			case SOF1_EXTENDED:
				if (!readFrameHeader(state, false, false, false))
					return 0;
				break;

			case SOF2_PROGRESSIVE:
				if (!readFrameHeader(state, false, true,  false))
					return 0;
				break;

			case SOF9_ARITHMETIC:
				if (!readFrameHeader(state, false, false,  true))
					return 0;
				break;

			case SOF10:
				if (!readFrameHeader(state, false, true,  true))
					return 0;
				break;

			case SOI_MARKER:
				if (!startImage(state))
					return 0;
				break;

			case DHT_MARKER:
				if (!readHuffmanTables(state))
					return 0;
				break;

			case DAC_MARKER:
				if (!readArithmeticConditioning(state))
					return 0;
				break;

			// SOS is the only segment that returns 1, with scan data next in the input; clearing
			// the marker makes the following call search for a fresh marker after that data.
			case SOS_MARKER:
				if (!readScanHeader(state))
					return 0;
				state.unreadMarker = 0;
				return 1;

			case DQT_MARKER:
				if (!readQuantTables(state))
					return 0;
				break;

			// The DNL body is skipped unread, so the height taken from the frame header stands.
			case DNL_MARKER:
				if (!skipSegment(state))
					return 0;
				break;

			case DRI_MARKER:
				if (!readRestartInterval(state))
					return 0;
				break;

			// Only APP0 and APP14 are parsed; COM and the remaining APP segments are skipped by
			// their length field.
			case APP0: // JFIF
				if (!readAppSegment(state))
					return 0;
				break;

			case APP14: // Adobe
				if (!readAppSegment(state))
					return 0;
				break;

			case COM_MARKER:
			case APP1:
			case APP2:
			case APP3:
			case APP4:
			case APP5:
			case APP6:
			case APP7:
			case APP8:
			case APP9:
			case APP10:
			case APP11:
			case APP12:
			case APP13:
			case APP15:
				if (!skipSegment(state))
					return 0;
				break;

			// EOI has no body; clearing the marker means a later call would begin with a search.
			case EOI_MARKER:
				state.unreadMarker = 0;
				return 2;

			// These markers carry no segment body, so nothing is consumed and the loop just clears
			// them.
			case TEM_MARKER:
			case RST0:
			case RST1:
			case RST2:
			case RST3:
			case RST4:
			case RST5:
			case RST6:
			case RST7:
				/* ignore TEM and RST markers outside of scan data */
				break;

			// These frame types end parsing with an exception rather than a 0 return.
			case JPG_MARKER:
			case SOF3_LOSSLESS:
			case SOF5:
			case SOF6:
			case SOF7:
			case SOF11:
			case SOF13:
			case SOF14:
			case SOF15:
				throw new JpegException("JPEG: SOF Unsupported: " + state.unreadMarker);

			case LSE_MARKER:
				if (!readLseSegment(state))
					return 0;
				break;

			// Codes with no case here, such as JPG0, JPG13, DHP or EXP, also throw.
			default:
				throw new JpegException("JPEG: Unknown Marker: " + state.unreadMarker);
			}

			// Reached after every handled segment; clearing here makes the next pass search for a
			// new marker instead of dispatching the same one again.
			state.unreadMarker = 0;
		}
	}

	/**
	 * Tables and the other header fields are left as they are; startImage resets the arithmetic,
	 * restart and APP fields when SOI arrives, and neither method touches the Huffman or
	 * quantization tables.
	 */
	public void reset(DecompressState state) {
		state.components = null;
		state.scanCount = 0;
		state.unreadMarker = 0;

		/* information found in headers */
		hasSoi = false;
		hasFrame = false;
		skippedBytes = 0;
	}

	/**
	 * read the Start Of Image header
	 * @throws IOException
	 * @throws JpegException
	 */
	private boolean readSoi(DecompressState state) throws IOException, JpegException {
		// readByte gives -1 at the end of data, which each reader reports as false.
		int h1 = state.input.readByte();
		if (h1 == -1) return false;
		int h2 = state.input.readByte();
		if (h2 == -1) return false;

		// The stream must begin with exactly 0xFF 0xD8; fill bytes or any other data ahead of it
		// throw.
		if (h1 != 0xff || h2 != SOI_MARKER)
			throw new JpegException("JPEG: No SOI: " + h1 + ", " + h2);

		// Leaving SOI pending makes readMarkers dispatch it to startImage in the same pass.
		state.unreadMarker = h2;
		return true;
	}


	/**
	 * SOI marker: initialize the data for a new JPEG image
	 */
	private boolean startImage(DecompressState state) throws JpegException {

		// A second SOI before reset is an error; hasSoi is set only at the end of this method.
		if (state.markerReader.hasSoi)
			throw new JpegException("JPEG: Duplicate SOI");

		// Defaults for all 16 arithmetic conditioning slots: L 0, U 1, K 5; a DAC segment later
		// overrides individual slots.
		for (int t = 0; t < 16; t++) {
			state.arithDcL[t] = 0;
			state.arithDcU[t] = 1;
			state.arithAcK[t] = 5;
		}

		state.restartInterval = 0;

		// The cleared flags and transform values record that no JFIF, APP14 or LSE information has
		// been seen yet; the parsers below set them.
		state.colorSpace = -1;
		state.colorTransform = 0;
		state.ccir601Sampling = false;
		state.sawJfifMarker = false;

		// JFIF values that stand when no JFIF segment is present: version 1.1, density unit 0,
		// density 1 by 1.
		state.jfifMajorVersion = 1;
		state.jfifMinorVersion = 1;
		state.densityUnit = 0;
		state.xDensity = 1;
		state.yDensity = 1;
		state.sawAdobeMarker = false;
		state.adobeTransform = 0;

		state.markerReader.hasSoi = true;

		return true;
	}

	/**
	 * read the Start Of Frame header.
	 * @throws JpegException
	 * @throws IOException
	 */
	private boolean readFrameHeader(DecompressState state, boolean baseline, boolean progressive, boolean arithCode) throws JpegException, IOException {

		// The frame-type flags are stored before any bytes are read, so they change even if the
		// header turns out to be short or a duplicate.
		state.baseline = baseline;
		state.progressive = progressive;
		state.arithCode = arithCode;

		/* read frame header */
		int length = (state.input.readByte()<<8) | state.input.readByte();
		state.dataPrecision = state.input.readByte();
		if (state.dataPrecision == -1) return false;
		state.imageHeight = (state.input.readByte()<<8) | state.input.readByte();
		state.imageWidth = (state.input.readByte()<<8) | state.input.readByte();
		state.numComponents = state.input.readByte();
		if (state.numComponents == -1) return false;

		// Removing 8 accounts for the length field (2), precision (1), height (2), width (2) and
		// component count (1), leaving 3 bytes per component: 3 components need a length of 17.
		length -= 8;

		// The duplicate check comes after the fixed fields are read, so the input has already
		// advanced past them when it throws.
		if (state.markerReader.hasFrame)
			throw new JpegException("JPEG: Duplicate SOF");

		if (state.imageHeight <= 0 || state.imageWidth <=0 || state.numComponents <= 0)
			throw new JpegException("JPEG: Empty Image");

		// The remaining length must match the component count exactly, so extra or missing
		// component bytes throw before any are read.
		if (length != state.numComponents * 3) {
			throw new JpegException("JPEG: Bad Length");
		}

		/* read component info */
		if (state.components == null) {
			// Allocated only while components is null, which reset guarantees for a new stream.
			state.components = new ComponentInfo[state.numComponents];
			for (int i = 0; i < state.numComponents; i++) {
				state.components[i] = new ComponentInfo();
			}
		}

		for (int i = 0; i < state.numComponents; i++) {
			int g = state.input.readByte();
			if (g == -1) return false; 

			// find and unused id
			int p = 0;
			int f = 0;
			// If the id read equals one already given to an earlier component, it is replaced by
			// one more than the largest earlier id, so ids 1, 2, 1 become 1, 2, 3.
			while (p < i) {
				if (g == state.components[f].componentId) {
					f = 0;
					g = state.components[f].componentId;
					f++;
					for(int q=1;q<i;q++) {
						if (state.components[f].componentId > g)
							g = state.components[f].componentId;
						f++;
					}
					g++;
					break;
				}
				p++;
				f++;
			}

			// f ends equal to i on both paths: without a clash the walk stops at i, and with one
			// the rescan leaves f at 1 plus (i minus 1).
			state.components[f].componentId = g;
			state.components[f].componentIndex = i;

			int sr = state.input.readByte();
			if (sr == -1) return false;
			// High nibble is the horizontal factor and low nibble the vertical, so 0x21 gives h 2
			// and v 1.
			state.components[f].hSampFactor = (sr >> 4) & 15;
			state.components[f].vSampFactor = (sr) & 15;

			state.components[f].quantTableNo = state.input.readByte();
			if (state.components[f].quantTableNo == -1) return false;
		}

		// Set only after every component has been read; a short read leaves hasFrame false.
		state.markerReader.hasFrame = true;

		return true;
	}

	/**
	 * read the Start Of Scan header.
	 * 
	 * @throws JpegException
	 * @throws IOException
	 */
	private boolean readScanHeader(DecompressState state) throws JpegException, IOException {

		// A scan header is only valid after a frame header, since its selectors are matched
		// against the frame's components.
		if (!state.markerReader.hasFrame)
			throw new JpegException("JPEG: SOF Before SOS");
		
		/* read scan header */
		int length = (state.input.readByte()<<8) | state.input.readByte();
		int n = state.input.readByte();
		if (n == -1) return false;

		// Each scan component takes 2 bytes, plus 6 for length, count, Ss, Se and Ah/Al: 3
		// components need length 12; a count of 0 passes only in progressive mode.
		if (length != (n*2)+6 || n > 4 || (n==0 && !state.progressive)) {
			throw new JpegException("JPEG: Bad Length");
		}
		state.compsInScan = n;

		/* read component info */
		for (int i = 0; i < n; i++) {
			int cs = state.input.readByte();
			if (cs == -1) return false;

			// find and unused id
			int p = 0;
			// A selector repeated within this scan is replaced by one more than the largest id
			// already placed in curCompInfo, mirroring the renaming in readFrameHeader.
			while (p < i) {
				if (cs == state.curCompInfo[p].componentId) {
					cs = state.curCompInfo[0].componentId;
					for (int q=1; q < i; q++) {
						if (state.curCompInfo[q].componentId > cs) {
							cs = state.curCompInfo[q].componentId;
						}
					}
					cs++;
					break;
				}
				p++;
			}

			// Linear search maps the selector onto a frame component; a selector absent from the
			// frame throws.
			int f = -1;
			for (int q=0;q<state.numComponents;q++) {
				if (cs == state.components[q].componentId) {
					f = q;
					break;
				}
			}

			if (f == -1)
				throw new JpegException("JPEG: Bad Component ID: " + cs);

			// curCompInfo holds the same ComponentInfo objects as components, so the table numbers
			// set next are seen through both arrays.
			state.curCompInfo[i] = state.components[f];

			int td = state.input.readByte();
			if (td == -1) return false;
			// High nibble picks the DC table and low nibble the AC table, so 0x10 gives DC 1 and
			// AC 0.
			state.components[f].dcTableNo = ((td >> 4) & 15);
			state.components[f].acTableNo = (td & 15);
		}

		int ss = state.input.readByte();
		if (ss == -1) return false;
		state.spectralStart = ss;
		int se = state.input.readByte();
		if (se == -1) return false;
		state.spectralEnd = se;

		int ah = state.input.readByte();
		if (ah == -1) return false;
		// The byte holds successive-approximation bit positions: high nibble Ah, low nibble Al.
		state.approxHigh = ((ah >> 4) & 15);
		state.approxLow = (ah & 15);
		// Every scan starts its restart sequence again at RST0.
		state.markerReader.restartIndex = 0;

		/* count scans */
		if (n != 0)
			state.scanCount++;

		return true;
	}

	/**
	 * read arithmetic coding conditioning.
	 */
	private boolean readArithmeticConditioning(DecompressState state) throws JpegException, IOException {
		/* read DAC header */
		int length = (state.input.readByte()<<8) | state.input.readByte();
		// Each entry is 2 bytes, an id and a value; ids 0 to 15 set DC conditioning for that table
		// and 16 to 31 set the AC K value for table id minus 16.
		length -= 2;
		while (length > 0) {
			int id = state.input.readByte();
			if (id == -1) return false;
			int value = state.input.readByte();
			if (value == -1) return false;
			length -= 2;

			if (id < 0 || id >= 32)
				throw new JpegException("JPEG: DAC Index: " + id);

			if (id >= 16) {
				state.arithAcK[id - 16] = (byte)value;
			} else {
				// Low nibble is L and high nibble U, so value 0x52 gives L 2 and U 5, and L must
				// not exceed U.
				state.arithDcL[id] = (byte)( value & 15);
				state.arithDcU[id] = (byte) (( value >> 4) & 15);
				if (state.arithDcL[id] > state.arithDcU[id])
					throw new JpegException("JPEG: DAC Value: " + value);
			}
		}

		// An odd body length overshoots to -1 after the last pair and throws here.
		if (length != 0)
			throw new JpegException("JPEG: Bad Length");
		
		return true;
	}

	/**
	 * read a Huffman table segment.
	 * @throws IOException
	 * @throws JpegException
	 */
	private boolean readHuffmanTables(DecompressState state) throws JpegException, IOException {
		// Scratch arrays shared by every table in the segment; cnts[0] stays 0 and cnts[1..16]
		// hold how many codes have each bit length.
		int []cnts = new int[17];
		int []symbols = new int[256];

		/* read DHT header */
		int length = state.input.readShort();
		length -= 2;
		// A table needs at least 17 bytes (index plus 16 counts), so leftover bytes of 16 or fewer
		// end the loop and must then be exactly 0.
		while (length > 16) {
			/* next header */
			int index = state.input.readByte();
			if (index == -1) return false;
			int count = 0;

			cnts[0] = 0;
			for (int n = 1; n <= 16; n++) {
				int cnt = state.input.readByte();
				if (cnt == -1) return false; 
				cnts[n] = cnt;
				/* sum code lengths */
				count += cnt;
			}

			length -= 17;

			/* must want no more than 256 symbols */
			if (count > 256 || count > length) {
				throw new JpegException("JPEG: Bad Huffman Table");
			}

			/* read code symbols */
			for (int i=0; i<count; i++) {
				int code = state.input.readByte();
				if (code == -1) return false;
				symbols[i] = code;
			}

			length -= count;

			/* AC tables have bit 4 of the index set */
			HuffmanTable table;
			// Index 0x11 means AC table 1 and 0x01 means DC table 1; any slot outside 0 to 3
			// throws.
			boolean isAc = (index & 0x10) != 0;
			if (isAc) {
				index -= 16;
			}

			if (index < 0 || index >= 4) {
				throw new JpegException("JPEG: Bad DHT Index: " + index);
			}

			// A new HuffmanTable replaces any earlier table of the same class and slot.
			if (isAc) {
				table = state.acHuffTables[index] = new HuffmanTable();
			} else {
				table = state.dcHuffTables[index] = new HuffmanTable();
			}

			// Whole arrays are copied; only the first count symbols were read for this table.
			System.arraycopy(cnts, 0, table.bits, 0, cnts.length);
			System.arraycopy(symbols, 0, table.values, 0, symbols.length);
		}

		if (length != 0) {
			throw new JpegException("JPEG: Bad Length: ");
		}

		return true;
	}


	/**
	 * read a Quantization Table segment.
	 * @throws IOException
	 * @throws JpegException
	 */
	private boolean readQuantTables(DecompressState state) throws JpegException, IOException {

		/* read DQT header */
		int length = state.input.readShort();
		length -= 2;

		while (length > 0) {
			// The one-byte precision and slot field counts against the segment length.
			length--;

			int index = state.input.readByte();
			if (index == -1) return false;

			// A non-zero high nibble means 16-bit entries; the low nibble is the table slot.
			int prec = index >> 4;
			index &= 0x0f;

			if (index >= 4) {
				throw new JpegException("JPEG: DQT Index: " + index);
			}

			// An existing table in the slot is reused and overwritten in place.
			if (state.quantTables[index] == null) {
				state.quantTables[index] = new QuantTable();
			}
			QuantTable table = state.quantTables[index];

			/* read quantization entries, in zag order */
			int n = 64;
			// A body too short for 64 entries is read as a smaller table: all 64 values are first
			// set to 1, then n is the bytes left divided by the entry size, so 16 bytes of 8-bit
			// data give n 16.
			if (prec != 0) {
				/* 16 bit precision */
				if (length < 2*64) {
					for (int i = 0; i < 64; i++) {
						table.values[i] = 1;
					}
					n = length >> 1;
				}
			} else {
				/* 8 bit precision */
				if (length < 64) {
					for (int i = 0; i<64; i++) {
						table.values[i] = 1;
					}
					n = length;
				}
			}

			int []blockSize;
			// n equal to a square from 4 to 49 picks that block size's zigzag-to-natural order, so
			// n 16 reads a 4x4 table; any other n uses the 8x8 order for its first n positions.
			switch (n) {
			case 4:
				blockSize = ZigZagTables.naturalOrder2;
				break;
			case 9:
				blockSize = ZigZagTables.naturalOrder3;
				break;
			case 16:
				blockSize = ZigZagTables.naturalOrder4;
				break;
			case 25:
				blockSize = ZigZagTables.naturalOrder5;
				break;
			case 36:
				blockSize = ZigZagTables.naturalOrder6;
				break;
			case 49:
				blockSize = ZigZagTables.naturalOrder7;
				break;
			default:
				blockSize = ZigZagTables.naturalOrder;
				break;	
			}

			for (int i = 0; i < n; i++)
			{
				int value;
				if (prec != 0) {
					/* 16 bit */
					value = state.input.readShort();
				} else {
					/* 8 bit */
					value = state.input.readByte();
					if (value == -1) return false;
				}
				table.values[blockSize[i]] = (short) value;
			}
			// 16-bit entries use two bytes each, hence n is subtracted twice.
			length -= n;
			if (prec != 0) length -= n;
		}

		if (length != 0)
			throw new JpegException("JPEG: Bad Length");

		return true;
	}

	/**
	 * read a Restart Interval segment.
	 * @throws IOException
	 * @throws JpegException
	 */
	private boolean readRestartInterval(DecompressState state) throws JpegException, IOException {
		/* read restart interval size segment */
		
		if (((state.input.readByte()<<8)|state.input.readByte()) !=4)
			throw new JpegException("JPEG: Bad Length");
		
		// The segment length must be exactly 4, the length field plus a 16-bit interval; the
		// interval replaces the 0 that startImage set.
		state.restartInterval = (state.input.readByte()<<8)|state.input.readByte();

		return true;
	}

	/**
	 * read an LSE segment.
	 */
	private boolean readLseSegment(DecompressState state) throws JpegException, IOException {
		 
		if (!state.markerReader.hasFrame)
			throw new JpegException("JPEG: SOF Before LSE");

		// The checks below read components[0] to components[2], so fewer than three components
		// throw.
		if (state.numComponents < 3)
			throw new JpegException("JPEG: Conversion not implemented");
		
		// Every field of the body must equal one fixed value, and only a complete match reaches
		// the colorTransform update.
		if ( ((state.input.readByte()<<8)|state.input.readByte()) != 24)
			throw new JpegException("JPEG: Bad Length");
		
		int s = state.input.readByte();
		if (s == -1) return false;

		if (s != 0x0d)
			throw new JpegException("JPEG: Unknown Marker: " + state.unreadMarker);
		
		// From here a -1 from readByte is not reported as false; it fails the comparison and
		// throws.
		if ( ((state.input.readByte()<<8)|state.input.readByte()) != JpegConstants.MAX_SAMPLE)
			throw new JpegException("JPEG: Conversion not implemented");
		
		if (state.input.readByte() != 3)
			throw new JpegException("JPEG: Conversion not implemented");
		
		// Component ids are expected in the order second, first, third frame component.
		if (state.input.readByte() != state.components[1].componentId)
			throw new JpegException("JPEG: Conversion not implemented");
		
		if (state.input.readByte() != state.components[0].componentId)
			throw new JpegException("JPEG: Conversion not implemented");
		
		if (state.input.readByte() != state.components[2].componentId)
			throw new JpegException("JPEG: Conversion not implemented");
		
		if (state.input.readByte() != 128)
			throw new JpegException("JPEG: Conversion not implemented");
		
		if ( ((state.input.readByte()<<8)|state.input.readByte()) != 0)
			throw new JpegException("JPEG: Conversion not implemented");
		
		if ( ((state.input.readByte()<<8)|state.input.readByte()) != 0)
			throw new JpegException("JPEG: Conversion not implemented");
		
		if (state.input.readByte() != 0)
			throw new JpegException("JPEG: Conversion not implemented");
		
		if ( ((state.input.readByte()<<8)|state.input.readByte()) != 1)
			throw new JpegException("JPEG: Conversion not implemented");
		
		if ( ((state.input.readByte()<<8)|state.input.readByte()) != 0)
			throw new JpegException("JPEG: Conversion not implemented");
		
		if (state.input.readByte() != 0)
			throw new JpegException("JPEG: Conversion not implemented");
		
		if ( ((state.input.readByte()<<8)|state.input.readByte()) != 1)
			throw new JpegException("JPEG: Conversion not implemented");
		
		if ( ((state.input.readByte()<<8)|state.input.readByte()) != 0)
			throw new JpegException("JPEG: Conversion not implemented");

		// Only a fully matching segment sets this; startImage resets it to 0 at each SOI.
		state.colorTransform = 1;

		return true;
	}

	/**
	 * Expects RST0 plus restartIndex as the next marker and consumes it on a match; otherwise
	 * resync decides whether to keep, drop or search past the marker. Either way restartIndex
	 * advances modulo 8, so 7 wraps to 0. Returns false only when the data runs out.
	 */
	public boolean readRestartMarker(DecompressState state) throws IOException {
		/* is at a marker? */
		if (state.unreadMarker == 0) {
			// A marker already pending is checked instead of searching for a new one.
			if (!findNextMarker(state))
				return false;
		}

		/* skipped any bytes? */
		if (state.unreadMarker == RST0 + state.markerReader.restartIndex) {
			state.unreadMarker = 0;
		} else {
			/* try to resynchronize */
			if (!resync(state, state.markerReader.restartIndex))
				return false;
		}

		/* next restart marker */
		state.markerReader.restartIndex = (state.markerReader.restartIndex + 1) & 7;

		return true;
	}

	/**
	 * Reads up to 14 body bytes into b for the matching parser, then skips whatever remains of the
	 * body; only APP0 and APP14 are dispatched here, and any other marker throws.
	 */
	public boolean readAppSegment(DecompressState state) throws IOException, JpegException {
		byte[] b = new byte[APP_HEADER_SIZE];

		/* find the length of the marker */
		int length = (state.input.readByte()<<8) | state.input.readByte();
		length -= 2;
		int preread;
		// A length of 18 leaves a 16-byte body, so 14 bytes are preread and 2 skipped; a 5-byte
		// body is preread whole.
		if (length >= APP_HEADER_SIZE)
			preread = APP_HEADER_SIZE;
		else if (length > 0)
			preread = length;
		else 
			preread = 0;

		state.input.read(b,0,preread);
		length -= preread;

		switch (state.unreadMarker) {
		case APP0:
			parseJfif(state, b, preread, length);
			break;

		case APP14: 
			parseAdobe(state, b, preread, length);
			break;

		default:
			throw new JpegException("Unknown Marker: " + state.unreadMarker);
		}

		if (length > 0)
			state.input.skip(length);

		return true;
	}

	/**
	 * Needs 14 preread bytes that start with JFIF and a zero byte; bytes 5 to 11 then give major
	 * and minor version, density unit and big-endian x and y density, so bytes 0x00 0x48 give 72.
	 */
	private void parseJfif(DecompressState state, byte[] b, int preread,
			int length) {
		int expectedLength = preread + length;
		/* check for JFIF header */
		if (preread >= JFIF_SIZE && (b[0]&0xff) == 'J'
				&& (b[1]&0xff) == 'F'
				&& (b[2]&0xff) == 'I'
				&& (b[3]&0xff) == 'F'
				&& (b[4]&0xff) == 0) {

			/* definitely have JFIF */
			state.sawJfifMarker = true;
			/* version high */
			state.jfifMajorVersion = b[5]&0xff;
			/* version low */
			state.jfifMinorVersion = b[6]&0xff;
			/* density units */
			state.densityUnit = b[7]&0xff;
			/* horizontal density */
			state.xDensity = ((b[8]&0xff)<<8) + (b[9]&0xff);
			/* vertical density */
			state.yDensity = ((b[10]&0xff)<<8) + (b[11]&0xff);

			expectedLength -= JFIF_SIZE;

		} else if (preread >= 6 && (b[0]&0xff) == 'J'
				&& (b[1]&0xff) == 'F'
				&& (b[2]&0xff) == 'X'
				&& (b[3]&0xff) == 'X') {
			/* thumbnail encoding */
			byte t = b[4];
		}
	}

	/**
	 * Needs 12 preread bytes that start with the five-letter identifier checked below; byte 11 is
	 * the transform code.
	 */
	private void parseAdobe(DecompressState state, byte[] b, int preread,
			int length) {
		/* check for Adobe header */
		if (preread >= ADOBE_SIZE && (b[0]&0xff) == 'A'
				&& (b[1]&0xff) == 'd'
				&& (b[2]&0xff) == 'o'
				&& (b[3]&0xff) == 'b'
				&& (b[4]&0xff) == 'e') {
			/* definitely have Adobe */
			state.sawAdobeMarker = true;
			/* transform code */
			state.adobeTransform = b[11]&0xff;
		}
	}

	/**
	 * Skips the body using the length field minus its own 2 bytes; a length of 2 or less skips
	 * nothing.
	 */
	public boolean skipSegment(DecompressState state) throws IOException {
		/* skip over unknown marker segment */

		int length = (state.input.readByte()<<8) | state.input.readByte();
		length -= 2;
		if (length > 0) {
			state.input.skip(length);
		}
		return true;
	}


	/**
	 * Handles a marker found where RST0 plus desired was expected and returns false only when the
	 * data runs out. With desired 6, RST7 or RST0 stay pending, RST5 or RST4 cause a further
	 * search, and RST1, RST2, RST3 or RST6 are discarded; markers from 0xC0 up that are not RST
	 * stay pending.
	 */
	public boolean resync(DecompressState state, int desired) throws IOException {
		final int MATCH = 0;
		final int ERROR = 1;
		final int INPUT = 2;
		
		int old = state.unreadMarker;
		int action = MATCH;

		Log.warn("JPEG: Must Resync");

		while (true) {

			// Codes below 0xC0, such as TEM, are not acted on, so the search moves on to the next
			// marker.
			if (old < SOF0_BASELINE) {
				action = INPUT;
			} else if (old >= RST0 && old <= RST7) {
				/* the desired restart marker or one too far away: discard it */
				action = ERROR;
				if (old == RST0 + ((desired+1) & 7)
						||  old ==  RST0 + ((desired+2) & 7))
					/* one of the next two expected restarts */
					action = MATCH;
				else if (old == RST0 + ((desired - 1) & 7)
						||   old == RST0 + ((desired - 2) & 7))
					/* a prior restart, so read on */
					action = INPUT;
			} else {
				// The marker stays in unreadMarker for readMarkers to handle.
				action = MATCH;
			}

			switch (action) {
			case INPUT:
				if(!findNextMarker(state))
					return false;
				old = state.unreadMarker;
				break;

			case MATCH:
				return true;

			case ERROR: 
				state.unreadMarker = 0;
				return true;
			}
		}
	}

	/**
	 * Read ahead until a marker is found or the end of data is reached.
	 * @throws IOException 
	 */
	private boolean findNextMarker(DecompressState state) throws IOException {

		// Bytes ahead of an 0xFF are counted in skippedBytes; a run of 0xFF bytes is fill, and the
		// first other byte after it is the marker unless it is 0.
		while (true) {
			/* skip any non 0xff bytes */
			int current = state.input.readByte();
			if (current == -1) return false;
			while (current != 255) {
				state.markerReader.skippedBytes++;
				current = state.input.readByte();
				if (current == -1) return false;
			}

			/* skip any 0xff fill bytes and read the marker byte */
			int marker;
			// Fill bytes collapse, so FF FF FF D9 yields marker 0xD9.
			do {
				marker = state.input.readByte();
				if (marker == -1) return false;
			} while (marker == 255);

			// An 0xFF 0x00 pair adds 2 to skippedBytes and the search continues; a real marker
			// logs any skipped count and resets it to 0.
			if (marker != 0) {
				/* marker follows the skipped bytes? */
				if (state.markerReader.skippedBytes != 0) {
					Log.warn("JPEG: Extraneous Data: " + state.markerReader.skippedBytes);
					/* reset the counter */
					state.markerReader.skippedBytes = 0;
				}

				state.unreadMarker = marker;
				return true;
			}

			/* 0xff followed by 0 is stuffed data, not a marker */
			state.markerReader.skippedBytes += 2;
		}
	}
}
