package com.solvalio.pdf.jpeg;

import java.io.IOException;

/**
 * Everything one decompression holds: the header values, the tables, the geometry and the parts
 * that read, decode and upsample. JpegDecoder.create makes it; the stage follows the decoder's
 * states (200 start, 201 in header, 202 header read, 203 reading the scans, 205 giving out rows,
 * 210 stopping).
 */
public class DecompressState {
	public int stage;
	public boolean versionOk;
	public JpegInput input;

	// marker reading
	public JpegMarkerReader headerReader, markerReader;
	public MarkerReader markers;
	public final FrameReader frameReader = new FrameReader();
	public int unreadMarker;

	// tables: the two names of each table set are one array
	public final HuffmanTable[] dcHuffTables = new HuffmanTable[4], dcTables = dcHuffTables;
	public final HuffmanTable[] acHuffTables = new HuffmanTable[4], acTables = acHuffTables;
	public final QuantTable[] quantTables = new QuantTable[4];
	public final byte[] arithDcL = new byte[16], arithDcU = new byte[16], arithAcK = new byte[16];

	// frame
	public boolean baseline, progressive, arithCode;
	public int dataPrecision, imageWidth, imageHeight, numComponents;
	public ComponentInfo[] components;
	public int maxHSamp, maxVSamp;
	public int restartInterval;

	// APP0 / APP14 and colour
	public boolean sawJfifMarker, sawAdobeMarker, ccir601Sampling;
	public int jfifMajorVersion, jfifMinorVersion, densityUnit, xDensity, yDensity;
	public int adobeTransform, colorSpace, colorTransform;
	/** Colour space of the data and colour space asked for (1 gray, 2 RGB, 3 YCbCr, 4 CMYK, 5 YCCK) */
	public int outColorSpace, outComponents;

	// scan
	public int scanCount, compsInScan, componentCount;
	/**
	 * The scan's component slots alias one array of four, so a scan holds at most four components.
	 */
	public final ComponentInfo[] curCompInfo = new ComponentInfo[4], scanComponents = curCompInfo;
	public int spectralStart, spectralEnd, approxHigh, approxLow;
	public int mcusPerRow, blocksInMcu;
	/**
	 * Component index of each block of an MCU, in MCU order; startScan keeps the count within
	 * componentLimit.
	 */
	public final int[] mcuMembership = new int[JpegConstants.componentLimit];
	/** Row of MCUs being read, rows of MCUs in the image, and the next one to give out */
	public int mcuRow, mcuRows, outputMcuRow;
	public ScanState scanState;
	public final Entropy entropy = new Entropy();

	// output
	public boolean suspended, bufferFull, needsInit, firstPass;
	public int pendingRows;
	public byte[] rangeTable;
	/** Row groups in a row of MCUs; rows in one row group; output size */
	public int iMcuRows, outRows, outWidth, outHeight;
	public RowBuffer rowBuffer;
	public Upsampler upsampler;
	/** Rows given out so far, and rows the output needs */
	public int bytesAvailable, minBytes;
	/** Ends the output pass */
	public ScanProcessor restarter = s -> {
		s.rowBuffer = null;
		s.upsampler = null;
		return 0;
	};

	/** The entropy decoder of the current scan */
	public static class Entropy {
		public final HuffmanDecoder decoder = new HuffmanDecoder();
	}

	/**
	 * Starts decompressing once the header is read: reads every scan into the coefficient buffer and
	 * prepares the output rows. Data that ends early leaves the rest of the image flat.
	 */
	public void startDecompress() throws JpegException, IOException {
		// Only valid right after the header is read; any other stage is a caller error.
		if (stage != 202)
			throw new JpegException("JPEG: Bad state: " + stage);
		outWidth = imageWidth;
		outHeight = imageHeight;
		outRows = maxVSamp;
		iMcuRows = JpegConstants.DCT_SIZE;
		rangeTable = JpegConstants.createRangeTable();
		scanState = new ScanState(this);
		markers.startScan(this);
		stage = 203;
		int rc;
		// Runs input steps until decodeStep reports 0 or 2, so every scan is read into the
		// coefficients before the output parts are built.
		do {
			rc = JpegDecoder.decodeStep(this);
		} while (rc != 0 && rc != 2);
		rowBuffer = new RowBuffer(this, false);
		rowBuffer.setBufferMode(this, 0);
		upsampler = new Upsampler(this);
		outputMcuRow = 0;
		bytesAvailable = 0;
		// Counts rows, not bytes: readScanlines stops once outHeight rows have gone out.
		minBytes = outHeight;
		stage = 205;
	}

	/**
	 * Reads output rows, each outWidth samples of all components interleaved.
	 * @return the rows read, at most maxRows; 0 once every row is read
	 */
	public int readScanlines(byte[][] rows, int maxRows) throws JpegException, IOException {
		if (stage != 205)
			throw new JpegException("JPEG: Bad state: " + stage);
		int[] count = new int[1];
		// Stops at maxRows or at the image's last row, whichever comes first.
		while (count[0] < maxRows && bytesAvailable + count[0] < minBytes) {
			int before = count[0];
			rowBuffer.readRows(this, rows, count, maxRows);
			// No row came out this round, so return what we have instead of looping forever.
			if (count[0] == before)
				break;
		}
		bytesAvailable += count[0];
		return count[0];
	}

	/**
	 * Releases the image data once the image is done.
	 */
	public void finishImage() {
		scanState = null;
		rowBuffer = null;
		upsampler = null;
		// Back to the start stage, so startDecompress needs a new header read first.
		stage = 200;
	}
}
