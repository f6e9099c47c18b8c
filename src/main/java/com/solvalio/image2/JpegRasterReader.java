/*
 * Decodes a stream's JPEG data with the library decoder into a byte raster of the raw component
 * samples. It reads the header, switches off colour conversion, and then copies the scanlines
 * batch by batch into one interleaved buffer. The input stream is closed even when decoding fails.
 */
package com.solvalio.image2;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.jpeg.DecompressState;
import com.solvalio.pdf.jpeg.JpegDecoder;
import com.solvalio.pdf.jpeg.JpegException;
import com.solvalio.pdf.jpeg.JpegInput;
import com.solvalio.pdf.objects.PdfStream;

import java.awt.image.DataBufferByte;
import java.awt.image.Raster;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the samples of JPEG data with the library's own decoder, without colour conversion, as
 * ImageIO's readRaster does.
 */
public class JpegRasterReader {

	public Raster readRaster(PdfStream stream, String filterName) throws PDFException, JpegException, IOException {
		InputStream in = stream.getDecodedStream(filterName);
		try {
			DecompressState state = JpegDecoder.create(90);
			state.input = new JpegInput(in);
			// Passing true reads the header; any result other than 1 is treated as too little
			// data.
			if (JpegDecoder.decode(state, true) != 1)
				throw new JpegException("JPEG: Too little data.");
			// no colour conversion: the samples stay in the data's colour space
			state.outComponents = state.outColorSpace;
			state.startDecompress();
			int bands = state.numComponents, stride = state.outWidth * bands;
			byte[] data = new byte[stride * state.outHeight];
			byte[][] rows = new byte[state.outRows][stride];
			int y = 0, n;
			// Each call fills up to outRows rows. The loop stops at the last row or when a call
			// returns no rows, and any rows not read stay zero.
			while (y < state.outHeight && (n = state.readScanlines(rows, rows.length)) > 0) {
				for (int r = 0; r < n; r++, y++)
					System.arraycopy(rows[r], 0, data, y * stride, stride);
			}
			// Band b sits at byte b within each pixel. For example, 3 bands give offsets 0, 1 and
			// 2, and a stride of outWidth times 3.
			int[] offsets = new int[bands];
			for (int b = 0; b < bands; b++)
				offsets[b] = b;
			return Raster.createInterleavedRaster(new DataBufferByte(data, data.length), state.outWidth, state.outHeight,
					stride, bands, offsets, null);
		} finally {
			in.close();
		}
	}
}
