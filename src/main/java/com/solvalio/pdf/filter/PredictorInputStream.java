/*
 * Undoes row prediction one row per fill: it reads the next encoded row, reverses PNG prediction
 * when the predictor is 10 or more, or TIFF prediction when it is 2, and hands the row to
 * ChunkedInputStream. Two row buffers are swapped each row, so the previous decoded row (zeros at
 * first) stays available for Up, Average and Paeth. Rows under other predictors below 10 pass
 * through unchanged.
 */
package com.solvalio.pdf.filter;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.stream.ObjectUtils;
import com.solvalio.pdf.objects.PDFDictionary;

import java.io.IOException;
import java.io.InputStream;

/**
 * This is the image predictor filter. Given the Predictor, Columns, Colors
 * and BitsPerComponent entries it undoes the prediction on the data
 */
public class PredictorInputStream extends ChunkedInputStream {
	
	private int predictor = 1;
	private int colors = 1;
	private int bitsPerComponent = 8;
	int columns = 1;
	
	private int rowSamples; //The decoded size of the row in samples
	private int bytesPerPixel;
	private int rowBytes; //The encoded size of the row in bytes
	private byte[] currentRow;
	private byte[] previousRow;
	
	public PredictorInputStream(InputStream in, PDFDictionary args) throws PDFException {
		super(in);
		
		//Pick up the various settings from the parameters
		if(args.get("Predictor") != null) {
			this.predictor = ObjectUtils.toInt(args.get("Predictor"));
		}
		if(args.get("Columns") != null) {
			this.columns = ObjectUtils.toInt(args.get("Columns"));
		}
		if(args.get("Colors") != null) {
			this.colors = ObjectUtils.toInt(args.get("Colors"));
		}
		if(args.get("BitsPerComponent") != null) {
			this.bitsPerComponent = ObjectUtils.toInt(args.get("BitsPerComponent"));
		}
		
		if(this.columns < 1 || this.colors < 1 || this.bitsPerComponent < 1 || this.bitsPerComponent > 16) {
			throw new IllegalArgumentException("Invalid predictor parameters");
		}
		// Computed in long; a row whose byte length would exceed Integer.MAX_VALUE - 8 is
		// rejected.
		long rowBits = (long) this.bitsPerComponent * this.colors * this.columns;
		if(((rowBits + 7) >> 3) > Integer.MAX_VALUE - 8) {
			throw new IllegalArgumentException("Invalid predictor parameters");
		}
		
		//Calculate the parameters we'll need for decoding
		this.rowSamples = colors * columns;
		// Rounded up to whole bytes: 3 colors at 8 bits give 3 bytes per pixel, and with 100
		// columns a 300-byte row. 1 color at 1 bit over 10 columns gives a 2-byte row.
		this.bytesPerPixel = (bitsPerComponent * colors + 7) >> 3;
		this.rowBytes = (bitsPerComponent * rowSamples + 7) >>3;
		this.currentRow = new byte[rowBytes];
		this.previousRow = new byte[rowBytes];
		// The base buffer is resized to one row because fill copies exactly rowBytes into the
		// array it is given, which is this one.
		this.buffer = new byte[rowBytes];
	}
	
	@Override
	protected int fill(byte[] target) throws IOException {
		if(decodeRow()) {
			System.arraycopy(this.currentRow, 0, target, 0, this.rowBytes);
			return(this.rowBytes);
		}
		else {
			return(0);
		}
	}
	
	private boolean decodeRow() throws IOException {
		if (this.predictor >= 10) {
			return(decodePngRow());
		}
		else {
			return(decodeTiffRow());
		}
	}
	
	private boolean readRawRow() throws IOException {
		//Swap the row buffers
		byte[] temp = this.previousRow;
		this.previousRow = this.currentRow;
		this.currentRow = temp;
		
		//And read new data into the current row buffer
		int total = 0;
		while (total < this.rowBytes) {
			int n = this.in.read(this.currentRow, total, this.rowBytes - total);
			if (n <= 0) {
				break;
			}
			total += n;
		}
		// Only a row with no bytes at all ends decoding; a short final row is still returned at
		// the full rowBytes length.
		if (total == 0) {
			return(false);
		}
		return(true);
	}
	
	private boolean decodePngRow() throws IOException {
		int filter = this.in.read();
		// Each PNG row starts with a type byte. Type 0 maps to 0x0a and an end-of-stream -1 maps
		// to 9; neither matches a case, so the row stays as read.
		filter += 0x0a; //Change from PDF public filter values to internal filter values
		
		if(!readRawRow()) {
			return(false);
		}
		
		switch (filter) {
		case 0x0b: //Sub
			unpredictSub();
			break;
		case 0x0c: //Up
			unpredictUp();
			break;
		case 0x0d: //Average
			unpredictAverage();
			break;
		case 0x0e: //Paeth
			unpredictPaeth();
			break;
		}
		return(true);
	}
	
	private void unpredictSub() {
		// Works in place from left to right, so each byte adds its already decoded left neighbour.
		// The first pixel has no neighbour and stays as read, and the byte cast wraps sums modulo
		// 256.
		for (int i = this.bytesPerPixel; i < this.rowBytes; i++) {
			this.currentRow[i] = (byte) ((this.currentRow[i - this.bytesPerPixel] & 0xFF) + (this.currentRow[i] & 0xFF));
		}
	}
	
	private void unpredictUp() {
		for (int i = 0; i < this.rowBytes; i++) {
			this.currentRow[i] = (byte) ((this.previousRow[i] & 0xFF) + (this.currentRow[i] & 0xFF));
		}
	}
	
	private void unpredictAverage() {
		int raw;
		for (int i = 0; i < this.rowBytes; i++) {
			if (i < this.bytesPerPixel) {
				// The left neighbour counts as 0 for the first pixel. For example, left 200 and up
				// 101 give (200+101)/2 = 150.
				raw = (0 + (this.previousRow[i] & 0xFF)) / 2;
			}
			else {
				raw = ((this.currentRow[i - this.bytesPerPixel] & 0xFF) + (this.previousRow[i] & 0xFF)) / 2;
			}
			this.currentRow[i] = (byte) (raw + (this.currentRow[i] & 0xFF));
		}
	}
	
	private void unpredictPaeth() {
		for (int i = 0; i < this.rowBytes; i++) {
			int raw;
			int a = (i < this.bytesPerPixel ? 0 : this.currentRow[i - this.bytesPerPixel] & 0xFF);
			int b = this.previousRow[i] & 0xFF;
			int c = (i < this.bytesPerPixel ? 0 : this.previousRow[i - this.bytesPerPixel] & 0xFF);
			int peathRaw = a + b - c;
			int peathA = Math.abs(peathRaw - a);
			int peathB = Math.abs(peathRaw - b);
			int peathC = Math.abs(peathRaw - c);
			
			// Picks whichever of a, b and c is nearest to a+b-c, preferring a, then b, on ties.
			// For example, a=10, b=20, c=15 gives 15, with distances 5, 5 and 0, so c is chosen.
			if (peathA <= peathB && peathA <= peathC) {
				raw = a;
			}
			else {
				if (peathB <= peathC) {
					raw = b;
				}
				else {
					raw = c;
				}
			}
			
			this.currentRow[i] = (byte) (raw + (this.currentRow[i] & 0xFF));
		}
	}
	
	private boolean decodeTiffRow() throws IOException {
		
		if(!readRawRow()) {
			return(false);
		}
		
		if (this.predictor == 2) {
			if (this.bitsPerComponent == 8) {
				for (int i = this.colors; i < this.rowBytes; i++) {
					this.currentRow[i] += this.currentRow[i - this.colors];
				}
			}
			else {
				BitStream stream = new BitStream(this.currentRow);
				int iStart = 0;
				// iEnd starts one pixel ahead of iStart and both advance per sample, so each
				// sample adds the already decoded sample one pixel to its left.
				int iEnd = this.colors * this.bitsPerComponent;
				for (int x = 1; x < this.columns; x++) {
					for (int k = 0; k < this.colors; k++) {
						int raw = stream.readBits(iStart, this.bitsPerComponent);
						int prev = stream.readBits(iEnd, this.bitsPerComponent);
						int sub = raw + prev;
						stream.writeBits(iEnd, this.bitsPerComponent, sub);
						iStart += this.bitsPerComponent;
						iEnd += this.bitsPerComponent;
					}
				}
			}
		}
		return(true);
	}
}
