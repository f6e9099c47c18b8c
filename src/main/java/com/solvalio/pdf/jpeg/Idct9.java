package com.solvalio.pdf.jpeg;

/**
 * DCT 9 implementation.
 */
public class Idct9 extends IdctBase {
	
	/** Single instance */
	public static final Idct9 instance = new Idct9();

	/**
	 * Performs an inverse DCT transformation.
	 * 
	 * @param 	state		Decompression state.
	 * @param	ci			Component info
	 * @param 	coeffBlock	Coefficients
	 * @param	buffer		Buffer.
	 * @param	row	  		Row index in buffer.
	 * @param	col		  	Column index in buffer.
	 */
	@Override
	public void idctBlock(DecompressState state, ComponentInfo ci, short[] coeffBlock, Buffers.Plane buffer, int row, int col) {
		// The clamper is built on every call, and its table offset is moved by clampOffset before
		// any lookup.
		SampleClamper clampSamples = new SampleClamper (state.rangeTable);
		clampSamples.tableOffset += JpegConstants.clampOffset;
		
		// This holds the 3x3 intermediate result between the two passes: three values per column,
		// stored row-major with a stride of 3.
		int dctPartial[] = new int [3 * 3];

		int coefPtr = 0;
		int wkPtr = 0;
		int quantPtr = 0;

		int [] quantValues = ((ComponentTables.QuantTable)ci.quantTable).values;
		
		//pass 1: process columns from input, to work[]
		for (int c = 0; c < 3; c++) {
			// Even part 
			int tmp0 = multiplyShort (coeffBlock [coefPtr + 0], quantValues [quantPtr + 0]);
			// The DC term is scaled to fixed point with constBits (13) fraction bits so that it
			// can be added to the products below.
			tmp0 = tmp0 << constBits;
			// Add rounding fudge factor.
			tmp0 += 1024;
			
			// The coefficient block has a row stride of 8, so offset 16 is row 2 of column c and
			// offset 8 is row 1.
			int z1 = multiplyShort (coeffBlock [coefPtr + 16], quantValues [quantPtr + 16]);
			// toFixed(0.707106781) is 5793, which is (0.707106781 * 8192 + 0.5) truncated.
			int tmp5 = multiply (z1, toFixed (0.707106781));
			int tmp7 = tmp0 + tmp5;
			// The middle output is tmp0 - 2*tmp5, while the outer outputs use tmp0 + tmp5 plus or
			// minus the odd term.
			int a1 = tmp0 - tmp5 - tmp5;

			int z2 = multiplyShort (coeffBlock [coefPtr + 8], quantValues [quantPtr + 8]);
			int tmp3 = multiply (z2, toFixed (1.224744871));

			// Shifting by constBits - pass2Bits = 11 keeps 2 extra fraction bits for pass 2. The
			// 1024 added above is half of 1 << 11, so the shift rounds.
			dctPartial [wkPtr + 0] = shiftRight (tmp7 + tmp3, constBits - pass2Bits);
			dctPartial [wkPtr + 6] = shiftRight (tmp7 - tmp3, constBits - pass2Bits);
			
			dctPartial [wkPtr + 3] = shiftRight (a1, constBits - pass2Bits);
			coefPtr++;
			quantPtr++;
			wkPtr ++;
		}
		
		//pass 2: process 3 rows from work[] to image buffer

		wkPtr = 0;

		// Each pass-2 row reads workspace entries wkPtr+0..2 and writes three adjacent samples of
		// output row row + r.
		for (int r = 0; r < 3; r++) {
			//Even part, add rounding fudge factor as well

			int tmp0 = dctPartial[wkPtr + 0] + 16;
			// The 16 is added before this shift, so it becomes 1 << 17, which is half of the 1 <<
			// 18 divisor used below.
			tmp0 = tmp0 << constBits;
			
			int tmp5 = multiply (dctPartial [wkPtr + 2], toFixed (0.707106781));
			int tmp7 = tmp0 + tmp5;
			int a1 = tmp0 - tmp5 - tmp5;

			int z2 = multiply (dctPartial[wkPtr + 1], toFixed (1.224744871));
			int tmp3 = z2;
			// The shift of 18 is constBits + pass2Bits + 3. The mask keeps the index inside the
			// clamp table.
			buffer.rows[row + r][col + 0] = clampSamples.clamp (shiftRight (tmp7 + tmp3, 18) & pass1Bits);
			buffer.rows[row + r][col + 2] = clampSamples.clamp (shiftRight (tmp7 - tmp3, 18) & pass1Bits);

			buffer.rows[row +r][col + 1] = clampSamples.clamp (shiftRight (a1, 18) & pass1Bits);

			wkPtr += 3;
		}
	}
}
