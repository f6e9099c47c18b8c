/*
 * Undoes PNG-style or TIFF-style prediction over a whole decoded byte array. predict reads
 * Predictor, Columns, Colors and BitsPerComponent over the constructor defaults, checks them and
 * derives the row layout. Predictor values of 10 or more run processRow for each row; it reads a
 * per-row tag byte, loads the row by swapping currentRow and priorRow, and undoes the tagged
 * filter. Smaller values go to applyTiff, which works in place. Settings persist in fields, so a
 * second predict on the same instance keeps the previous values for keys absent from parms.
 */
package com.solvalio.pdf.filter;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PDFDictionary;
import com.solvalio.pdf.stream.ChunkedBuffer;
import com.solvalio.pdf.stream.ObjectUtils;

public class PredictorDecoder {

	private byte[] data;
	private int pos;
	private int predictor;
	private int colors;
	private int bitsPerComponent;
	int columns;
	
	private int samplesPerRow;
	private int bytesPerPixel;
	private int rowBytes;
	
	private byte[] currentRow;
	private byte[] priorRow;
	
	public PredictorDecoder() {
		predictor = 1;
		colors = 1;
		bitsPerComponent = 8;
		columns = 1;
	}
	
	public byte[] predict(byte[] data, PDFDictionary parms) throws PDFException {

		this.data = data;
		
		if (parms.getObject("Predictor") != null) {
			predictor = ObjectUtils.toInt(parms.getObject("Predictor"));
		}
		if (parms.getObject("Columns") != null) {
			columns = ObjectUtils.toInt(parms.getObject("Columns"));
		}
		if (parms.getObject("Colors") != null) {
			colors = ObjectUtils.toInt(parms.getObject("Colors"));
		}
		if (parms.getObject("BitsPerComponent") != null) {
			bitsPerComponent = ObjectUtils.toInt(parms.getObject("BitsPerComponent"));
		}
		
		if (columns < 1 || colors < 1) {
			throw new PDFException("Invalid predictor parameters.");
		}
		if (bitsPerComponent != 1 && bitsPerComponent != 2 && bitsPerComponent != 4
				&& bitsPerComponent != 8 && bitsPerComponent != 16) {
			throw new PDFException("Invalid predictor parameters.");
		}
		// Computed as a long so an oversized product is rejected instead of wrapping around in the
		// int arithmetic below.
		long rowBits = (long) columns * colors * bitsPerComponent;
		if (rowBits + 7 > Integer.MAX_VALUE) {
			throw new PDFException("Invalid predictor parameters.");
		}
		
		samplesPerRow = (columns * colors);
		// Whole bytes per pixel, rounded up and at least 1, and row length rounded up to whole
		// bytes; for example Columns 5, Colors 3 and 8 bits give 3 and 15, while Columns 10,
		// Colors 1 and 1 bit give 1 and 2.
		bytesPerPixel = ((colors * bitsPerComponent) + 7) >> 3;
		rowBytes = (((samplesPerRow * bitsPerComponent) + 7) >> 3);
		
		// Both rows start zeroed, so the first row sees zeros above it.
		currentRow = new byte[rowBytes];
		priorRow = new byte[rowBytes];
		
		pos = 0;
		if (predictor >= 10) {
			ChunkedBuffer buf = new ChunkedBuffer();

			// The output holds only row data; the tag bytes are dropped.
			while (processRow()) {
				buf.writeBytes(currentRow, 0, rowBytes);
			}
			return buf.toByteArray();
		} else {
			applyTiff();
			return this.data;
		}
	}
	
	/**
	 * Swapping the arrays keeps the previous row as priorRow without copying; a short final row is
	 * copied only as far as data goes.
	 */
	private boolean loadRow() {
		byte[] tb = priorRow;
		
		priorRow = currentRow;
		currentRow = tb;

		// check if there's enough data
		if (pos + rowBytes <= data.length) {
			System.arraycopy(data, pos, currentRow, 0, rowBytes);
			pos += rowBytes;
			return true;
		} else if (pos < data.length) {
			System.arraycopy(data, pos, currentRow, 0, data.length - pos);
			pos = data.length;
			return true;
		}

		return false;
	}
	
	private boolean processRow() {
		// At least a tag byte and one data byte must remain.
		if (pos >= data.length - 1) {
			return false;
		}
		
		// Tags 0 to 4 map to 10 to 14; any other tag, including 5 which gives 15, leaves the row
		// unchanged.
		int predictorCode = 10 + (data[pos++] & 0xff);
		if (!loadRow()) {
			return false;
		}
		
		switch (predictorCode) {
			case 10: // none
				break;
			case 11: // sub
				applySub();
				break;
			case 12: // up
				applyUp();
				break;
			case 13: // average
				applyAverage();
				break;
			case 14: // Paeth
				applyPaeth();
				break;
			case 15: // optimal
				break;
		}
		return true;
	}
	
	private void applySub() {
		// Starts one pixel in because the first pixel has no left neighbour; the byte cast keeps
		// sums modulo 256.
		for (int i = bytesPerPixel; i < rowBytes; ++i) {
			currentRow[i] = (byte) ((currentRow[i - bytesPerPixel] & 0xff) + (currentRow[i] & 0xff));
		}
	}
	
	private void applyUp() {
		for (int i = 0; i < rowBytes; i++) {
			currentRow[i] = (byte) ((priorRow[i] & 0xff) + (currentRow[i] & 0xff));
		}
	}
	
	private void applyAverage() {
		for (int i = 0; i < rowBytes; i++) {
			int left = (i < bytesPerPixel) ? 0 : (currentRow[i - bytesPerPixel] & 0xff);
			int up = priorRow[i] & 0xff;
			// Adds the floor of the mean; for example left 200 and up 101 add 150.
			currentRow[i] = (byte) (((left + up) >> 1) + (currentRow[i] & 0xff));
		}
	}
	
	private void applyPaeth() {
		for (int i = 0; i < rowBytes; i++) {
			int left = (i < bytesPerPixel) ? 0 : (currentRow[i - bytesPerPixel] & 0xff);
			int up = priorRow[i] & 0xff;
			int upLeft = (i < bytesPerPixel) ? 0 : (priorRow[i - bytesPerPixel] & 0xff);
			
			// For example left 10, up 20 and upLeft 15 give an estimate of 15 and distances 5, 5
			// and 0, so upLeft is added. Ties prefer left, then up, and the byte += wraps modulo
			// 256.
			int paeth = left + up - upLeft;
			int paethLeft = Math.abs(paeth - left);
			int paethUp = Math.abs(paeth - up);
			int paethUpLeft = Math.abs(paeth - upLeft);
			
			if (paethLeft <= paethUp && paethLeft <= paethUpLeft) {
				currentRow[i] += left;
			} else if (paethUp <= paethUpLeft) {
				currentRow[i] += up;
			} else {
				currentRow[i] += upLeft;
			}
		}
	}

	private void applyTiff() {
		// Only TIFF predictor 2 changes the data; any other value below 10 returns it unchanged.
		if (predictor != 2){
			return;
		}
		
		if (bitsPerComponent == 8){
			for (int row = 0; row < data.length; row += rowBytes) {
				int max = row + rowBytes;
				if (max > data.length) {
					max = data.length;
				}
				
				// Each byte gets the byte one pixel back in the same row, colors bytes earlier, so
				// the first pixel of every row stays as it is.
				for (int p = row + colors; p < max; p++) {
					data[p] += data[p - colors];
				}
			}
		} else {
			BitStream bits = new BitStream(data);
			long bitLength = (long) data.length * 8;
			
			for (int row = 0; row < data.length; row += rowBytes){
				// b0 trails b by one pixel, so each sample is summed with the same component of
				// the previous pixel; writeBits keeps only the low bitsPerComponent bits of the
				// sum.
				int b0 = row * 8;
				int b = b0 + (bitsPerComponent * colors);
				for (int col = 1; col < columns; col++) {
					for (int c = 0; c < colors; c++){
						// Stops as soon as a sample would run past the end of data.
						if (b + (long) bitsPerComponent > bitLength) {
							return;
						}
						int pixel = bits.readBits(b0, bitsPerComponent);
						pixel += bits.readBits(b, bitsPerComponent);
						bits.writeBits(b, bitsPerComponent, pixel);
						b0 += bitsPerComponent;
						b += bitsPerComponent;
					}
				}
			}
		}
	}
}
