/*
 * Maps each clipped input from Domain to Encode and clamps it to the sample grid. It then blends
 * the 2^m samples at the corners of the enclosing cell, weighting each by the fractional parts.
 * The blend is scaled from 0..2^bps-1 to 0..1 and mapped through Decode. Samples are read as
 * big-endian bit fields, with the outputs interleaved and the first input varying fastest.
 */
package com.solvalio.render.function;

/**
 * Type 0: a table of samples, multilinearly interpolated.
 */
public class SampledFunction extends ShadingFunction {
	private int[] size;
	private int bitsPerSample;
	private float[] encode;
	private float[] decode;
	private byte[] data;
	private int outputs;

	/**
	 * @param encode null for [0 (Size-1)] per input
	 * @param decode null for the range
	 */
	public SampledFunction(float[] domain, float[] range, int[] size, int bitsPerSample, float[] encode, float[] decode, byte[] data) {
		super(domain, range);
		this.size = size;
		this.bitsPerSample = bitsPerSample;
		this.data = data;
		this.outputs = range.length / 2;
		// The default Encode of [0 Size-1] spreads the domain over the whole grid.
		if (encode == null) {
			encode = new float[size.length * 2];
			for (int i = 0; i < size.length; i++)
				encode[2 * i + 1] = size[i] - 1;
		}
		this.encode = encode;
		this.decode = decode == null ? range : decode;
	}

	public int getOutputCount() {
		return outputs;
	}

	protected void compute(float[] in, float[] out) {
		int m = size.length;
		int[] base = new int[m];
		float[] frac = new float[m];
		for (int i = 0; i < m; i++) {
			float e = interpolate(in[i], domain[2 * i], domain[2 * i + 1], encode[2 * i], encode[2 * i + 1]);
			e = clip(e, 0, size[i] - 1);
			// Capping at Size-2 keeps base+1 on the grid: Size 5 and e 4 give base 3 and frac 1,
			// so the last sample gets full weight; Size 1 gives base 0 and frac 0.
			base[i] = Math.min((int) Math.floor(e), Math.max(0, size[i] - 2));
			frac[i] = size[i] == 1 ? 0 : e - base[i];
		}
		double max = (1L << bitsPerSample) - 1;
		for (int j = 0; j < outputs; j++) {
			double sum = 0;
			// every corner of the cell around the point, weighted by its share
			for (int corner = 0; corner < (1 << m); corner++) {
				double weight = 1;
				int index = 0;
				int stride = 1;
				for (int i = 0; i < m; i++) {
					boolean up = (corner & (1 << i)) != 0;
					weight *= up ? frac[i] : 1 - frac[i];
					index += (base[i] + (up && size[i] > 1 ? 1 : 0)) * stride;
					stride *= size[i];
				}
				if (weight != 0)
					sum += weight * sample(index * outputs + j);
			}
			out[j] = interpolate((float) (sum / max), 0, 1, decode[2 * j], decode[2 * j + 1]);
		}
	}

	private long sample(int n) {
		long bitPos = (long) n * bitsPerSample;
		long v = 0;
		for (int b = 0; b < bitsPerSample; b++, bitPos++) {
			int byteIndex = (int) (bitPos >> 3);
			// Bits past the end of data read as 0.
			int bit = byteIndex < data.length ? (data[byteIndex] >> (7 - (int) (bitPos & 7))) & 1 : 0;
			v = (v << 1) | bit;
		}
		return v;
	}
}
