/*
 * Doubles a component plane in both directions: each source sample from row rowNum onward fills a
 * 2x2 square spread over two consecutive destination rows.
 */
package com.solvalio.pdf.jpeg;

/**
 * Doubles each sample horizontally and vertically.
 */
public class Upsample2x2 implements Upsampler.UpsampleMethod {
	/**
	 * Single instance.
	 */
	public static final Upsample2x2 instance = new Upsample2x2();
	
	@Override
	public void upsample(DecompressState state, ComponentInfo ci, Buffers.Plane srcBuf, int rowNum, Buffers.Plane dstBuf) {
		byte pixval;
		int h, v, inrow;
		
		byte [][] dstRows = dstBuf.rows;
		inrow = 0;
		// Each source row feeds destination rows v and v + 1, so inrow advances once per two
		// output rows; v = 4 reads source row rowNum + 2.
		for (v = 0; v < state.outRows; v += 2) {
			byte [] inptr = srcBuf.rows[rowNum + inrow];
			byte [] outptr0 = dstRows [v];
			byte [] outptr1 = dstRows [v + 1];

			int outCol0 = 0;
			int outCol1 = 0;
			int inCol = 0;
			for (h = 0; h < state.outWidth; h += 2) {
				pixval = inptr [inCol++];
				outptr0 [outCol0++] = pixval;
				outptr0 [outCol0++] = pixval;
				outptr1 [outCol1++] = pixval;
				outptr1 [outCol1++] = pixval;
			}
			inrow++;
		}
	}
}
