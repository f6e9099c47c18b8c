/*
 * Turns one block of quantised coefficients into 8x8 samples in two passes of the same
 * one-dimensional butterfly. The first pass goes over columns into a work array that keeps extra
 * fraction bits, and the second goes over rows into the sample plane, with each result clamped
 * through the decoder's range table. Columns and rows that are zero apart from their first value
 * take a shortcut that fills them with that value.
 */
package com.solvalio.pdf.jpeg;

/**
 * Accurate integer inverse DCT of a full 8x8 block (the Loeffler-Ligtenberg-Moschytz method with
 * 13-bit fixed-point constants).
 */
public class Idct8 extends IdctBase {

	/** Single instance */
	public static final Idct8 instance = new Idct8();

	@Override
	public void idctBlock(DecompressState state, ComponentInfo ci, short[] coeffBlock, Buffers.Plane buffer, int row, int col) {
		SampleClamper clampSamples = new SampleClamper(state.rangeTable);
		clampSamples.tableOffset += JpegConstants.clampOffset;
		// Coefficients and quantisation values are both in natural order, so index 8*k+c is row k
		// of column c, and each coefficient is dequantised as it is read.
		int[] quant = ci.quantTable.values;
		int[] ws = new int[64];
		int[] out = new int[8];

		// pass 1: columns from the input into ws, keeping pass2Bits extra fraction bits
		for (int c = 0; c < 8; c++) {
			// With every AC term of the column zero, all eight outputs equal the dequantised DC,
			// so the butterfly is skipped.
			if (coeffBlock[8 + c] == 0 && coeffBlock[16 + c] == 0 && coeffBlock[24 + c] == 0 && coeffBlock[32 + c] == 0
					&& coeffBlock[40 + c] == 0 && coeffBlock[48 + c] == 0 && coeffBlock[56 + c] == 0) {
				int dc = multiplyShort(coeffBlock[c], quant[c]) << pass2Bits;
				for (int k = 0; k < 8; k++)
					ws[8 * k + c] = dc;
				continue;
			}
			int[] in = new int[8];
			for (int k = 0; k < 8; k++)
				in[k] = multiplyShort(coeffBlock[8 * k + c], quant[8 * k + c]);
			butterfly(in, out, constBits - pass2Bits);
			for (int k = 0; k < 8; k++)
				ws[8 * k + c] = out[k];
		}

		// pass 2: rows from ws into the samples, removing the scaling and the extra factor 8
		int shift = constBits + pass2Bits + 3;
		for (int r = 0; r < 8; r++) {
			byte[] dst = buffer.rows[row + r];
			int p = 8 * r;
			if (ws[p + 1] == 0 && ws[p + 2] == 0 && ws[p + 3] == 0 && ws[p + 4] == 0 && ws[p + 5] == 0 && ws[p + 6] == 0
					&& ws[p + 7] == 0) {
				// Adding half of 2^(pass2Bits+3) before the shift makes the division round to
				// nearest, as the butterfly does for a full row.
				byte v = clampSamples.clamp(shiftRight(ws[p] + (1 << (pass2Bits + 2)), pass2Bits + 3) & pass1Bits);
				for (int k = 0; k < 8; k++)
					dst[col + k] = v;
				continue;
			}
			int[] in = new int[8];
			System.arraycopy(ws, p, in, 0, 8);
			butterfly(in, out, shift);
			for (int k = 0; k < 8; k++)
				dst[col + k] = clampSamples.clamp(out[k] & pass1Bits);
		}
	}

	/**
	 * One-dimensional 8-point IDCT of in (index = frequency) into out, descaled by shift bits with
	 * rounding.
	 */
	private static void butterfly(int[] in, int[] out, int shift) {
		// even part
		int z2 = in[2], z3 = in[6];
		int z1 = multiply(z2 + z3, scale4433);
		int tmp2 = z1 + multiply(z3, -scale15137);
		int tmp3 = z1 + multiply(z2, scale6270);
		// in[0] and in[4] are shifted up by constBits so they carry the same fixed-point scale as
		// the multiplied terms they are added to.
		int tmp0 = (in[0] + in[4]) << constBits;
		int tmp1 = (in[0] - in[4]) << constBits;
		int tmp10 = tmp0 + tmp3, tmp13 = tmp0 - tmp3, tmp11 = tmp1 + tmp2, tmp12 = tmp1 - tmp2;

		// odd part
		tmp0 = in[7];
		tmp1 = in[5];
		tmp2 = in[3];
		tmp3 = in[1];
		z1 = tmp0 + tmp3;
		z2 = tmp1 + tmp2;
		z3 = tmp0 + tmp2;
		int z4 = tmp1 + tmp3;
		int z5 = multiply(z3 + z4, scale9633);
		tmp0 = multiply(tmp0, scale2446);
		tmp1 = multiply(tmp1, scale16819);
		tmp2 = multiply(tmp2, scale25172);
		tmp3 = multiply(tmp3, scale12299);
		z1 = multiply(z1, -scale7373);
		z2 = multiply(z2, -scale20995);
		z3 = multiply(z3, -scale16069) + z5;
		z4 = multiply(z4, -scale3196) + z5;
		tmp0 += z1 + z3;
		tmp1 += z2 + z4;
		tmp2 += z2 + z3;
		tmp3 += z1 + z4;

		// This is half the divisor, so each shiftRight rounds to nearest: with shift 3, 12 becomes
		// (12 + 4) >> 3 = 2.
		int round = 1 << (shift - 1);
		// Each output pair takes one even sum plus and minus one odd term, giving the mirrored
		// positions 0 and 7, 1 and 6, 2 and 5, 3 and 4.
		out[0] = shiftRight(tmp10 + tmp3 + round, shift);
		out[7] = shiftRight(tmp10 - tmp3 + round, shift);
		out[1] = shiftRight(tmp11 + tmp2 + round, shift);
		out[6] = shiftRight(tmp11 - tmp2 + round, shift);
		out[2] = shiftRight(tmp12 + tmp1 + round, shift);
		out[5] = shiftRight(tmp12 - tmp1 + round, shift);
		out[3] = shiftRight(tmp13 + tmp0 + round, shift);
		out[4] = shiftRight(tmp13 - tmp0 + round, shift);
	}
}
