package com.solvalio.pdf.jpeg;

/**
 * Brings every component to full size and converts the colours into interleaved output rows.
 */
public class Upsampler {

	/**
	 * Enlarges one row group of a component into outRows full-size rows.
	 */
	public interface UpsampleMethod {
		void upsample(DecompressState state, ComponentInfo ci, Buffers.Plane srcBuf, int rowNum, Buffers.Plane dstBuf);
	}

	/** Full-size components: the rows are used as they are */
	private static final UpsampleMethod FULL_SIZE = (state, ci, src, rowNum, dst) -> {
		for (int r = 0; r < state.outRows; r++)
			dst.rows[r] = src.rows[rowNum + r];
	};

	private final UpsampleMethod[] methods;
	private final Buffers.BufferSet colorBuf;
	private final int[] rowGroupHeight;
	private int nextRowOut, rowsToGo;

	public Upsampler(DecompressState state) throws JpegException {
		int n = state.numComponents;
		methods = new UpsampleMethod[n];
		colorBuf = new Buffers.BufferSet(n);
		rowGroupHeight = new int[n];
		for (int ci = 0; ci < n; ci++) {
			ComponentInfo c = state.components[ci];
			int h = c.hSampFactor, v = c.vSampFactor;
			rowGroupHeight[ci] = v;
			colorBuf.planes[ci] = new Buffers.Plane(state.outRows);
			// Full-size components get no rows of their own: FULL_SIZE points the plane at the
			// source rows.
			if (h == state.maxHSamp && v == state.maxVSamp) {
				methods[ci] = FULL_SIZE;
				continue;
			}
			// Upsampled components own their rows, each outWidth + maxHSamp bytes long.
			for (int r = 0; r < state.outRows; r++)
				colorBuf.planes[ci].rows[r] = new byte[state.outWidth + state.maxHSamp];
			// The 2x1 and 2x2 cases are tested before the general integral factors, so they take
			// their own methods.
			if (2 * h == state.maxHSamp && v == state.maxVSamp)
				methods[ci] = Upsample2x1.instance;
			else if (2 * h == state.maxHSamp && 2 * v == state.maxVSamp)
				methods[ci] = Upsample2x2.instance;
			else if (state.maxHSamp % h == 0 && state.maxVSamp % v == 0)
				methods[ci] = integral(state.maxHSamp / h, state.maxVSamp / v);
			else
				throw new JpegException("JPEG: Fractional sampling not implemented");
		}
		// Starting at outRows makes the first upsample call fill the buffers before converting.
		nextRowOut = state.outRows;
		rowsToGo = state.outHeight;
	}

	/** Replicates each sample hx times across and vx times down */
	private static UpsampleMethod integral(int hx, int vx) {
		return (state, ci, src, rowNum, dst) -> {
			for (int r = 0; r < state.outRows; r++) {
				// r / vx repeats each source row vx times, and x / hx repeats each sample hx
				// times.
				byte[] in = src.rows[rowNum + r / vx];
				byte[] out = dst.rows[r];
				for (int x = 0; x < state.outWidth; x++)
					out[x] = in[x / hx];
			}
		};
	}

	/**
	 * Upsamples the next row group of the buffers (when the last one is used up) and converts as many
	 * rows as fit into rows[outIndex[0]..outLimit).
	 */
	public void upsample(DecompressState state, Buffers.BufferSet buffers, int[] srcRowHolder, int rowGroupsAvail,
			byte[][] rows, int[] outIndex, int outLimit) {
		// New rows are upsampled only after all outRows rows of the last group were converted.
		if (nextRowOut >= state.outRows) {
			for (int ci = 0; ci < methods.length; ci++)
				methods[ci].upsample(state, state.components[ci], buffers.planes[ci], srcRowHolder[0] * rowGroupHeight[ci],
						colorBuf.planes[ci]);
			nextRowOut = 0;
		}
		// Limited by the rows left in the group, the rows left in the image and the room left in
		// the output.
		int count = Math.min(state.outRows - nextRowOut, Math.min(rowsToGo, outLimit - outIndex[0]));
		for (int r = 0; r < count; r++)
			convert(state, nextRowOut + r, rows[outIndex[0] + r]);
		outIndex[0] += count;
		rowsToGo -= count;
		nextRowOut += count;
		// The source row group advances only after its last row is converted; a partial fill
		// resumes there on the next call.
		if (nextRowOut >= state.outRows)
			srcRowHolder[0]++;
	}

	/**
	 * Converts one row of components into interleaved samples. YCbCr becomes RGB and YCCK becomes CMYK
	 * when the output colour space asks for it; otherwise the samples are copied.
	 */
	private void convert(DecompressState state, int r, byte[] out) {
		int n = methods.length;
		byte[][] in = new byte[n][];
		for (int ci = 0; ci < n; ci++)
			in[ci] = colorBuf.planes[ci].rows[r];
		// Conversion runs only for these colour space and component counts; everything else is
		// copied sample by sample, component after component.
		boolean ycc = state.outColorSpace == 3 && state.outComponents == 2 && n == 3
				|| state.outColorSpace == 5 && state.outComponents == 4 && n == 4;
		int p = 0;
		for (int x = 0; x < state.outWidth; x++) {
			if (!ycc) {
				for (int ci = 0; ci < n; ci++)
					out[p++] = in[ci][x];
				continue;
			}
			// cb and cr are centred on 128, so both range from -128 to 127.
			int y = in[0][x] & 0xFF, cb = (in[1][x] & 0xFF) - 128, cr = (in[2][x] & 0xFF) - 128;
			// Coefficients are scaled by 65536 and rounded by adding 32768 before the shift; 91881
			// / 65536 is about 1.402.
			int red = clamp(y + ((91881 * cr + 32768) >> 16));
			int green = clamp(y + ((-22554 * cb - 46802 * cr + 32768) >> 16));
			int blue = clamp(y + ((116130 * cb + 32768) >> 16));
			if (n == 3) {
				out[p++] = (byte) red;
				out[p++] = (byte) green;
				out[p++] = (byte) blue;
			} else {
				// With four components the three converted values are inverted, and the fourth is
				// copied unchanged.
				out[p++] = (byte) (255 - red);
				out[p++] = (byte) (255 - green);
				out[p++] = (byte) (255 - blue);
				out[p++] = in[3][x];
			}
		}
	}

	private static int clamp(int v) {
		return v < 0 ? 0 : (v > 255 ? 255 : v);
	}
}
