package com.solvalio.pdf.jpeg;

public class Upsample2x1 implements Upsampler.UpsampleMethod {
	/**
	 * Single instance.
	 */
	public static final Upsample2x1 instance = new Upsample2x1();

	/**
	 * Performs an upsampling.
	 * 
	 * @param	state	Decompression state.
	 * @param 	ci		Component info.
	 * @param 	srcBuf	Source buffer.
	 * @param	rowNum	Row index.
	 * @param	dstBuf	Destination buffer.
	 */
	@Override
	public void upsample(DecompressState state, ComponentInfo ci, Buffers.Plane srcBuf, int rowNum, Buffers.Plane dstBuf) {
		int inrow;
		byte pixval;
		int outCol;

		byte [][] dstRows = dstBuf.rows;
		inrow = 0;
		// There is no vertical scaling here. Output row r always comes from source row rowNum + r.
		for (int r = 0; r < state.outRows; r++) {
			byte [] inptr = srcBuf.rows[rowNum + inrow];
			byte [] outptr = dstRows [r];
			int inCol = 0;
			outCol = 0;
			// Each input sample is written twice. For example, outWidth 7 reads 4 samples and
			// writes 8 bytes, so dst rows need an even-rounded width.
			for (int c = 0; c < state.outWidth; c += 2) {
				pixval = inptr[inCol++];
				outptr[outCol++] = pixval;
				outptr[outCol++] = pixval;
			}
			inrow++;
		}
	}
}
