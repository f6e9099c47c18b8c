package com.solvalio.codec.huffman;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class HuffmanTableTest {

	@Test
	void customTableDecodesRangesAndOutOfRangeValues() throws Exception {
		// flags: 2 prefix bits, 1 range bit, no end marker; values 0..3: line "0" -> 0, line "10"+1 bit -> 1..2,
		// lower range "110"+32 bits (negated from -1), upper range "111"+32 bits (from 3)
		byte[] table = { 0x02, 0, 0, 0, 0, 0, 0, 0, 3, 0x57, (byte) 0xC0 };
		HuffmanTable t = HuffmanTable.build(new DecodeContext(), new StreamInfo(table.length), table, 0);

		byte[] data = { 0x58, (byte) 0xC0, 0, 0, 0, (byte) 0x9C, 0, 0, 0, 0x1C };
		BitReader r = new BitReader(new ByteReader(data, 0, data.length));
		int[] expected = { 0, 2, 1, 0, -5, 10 };
		// Decodes run back to back on one reader, so each must take exactly its code's bits or
		// every later value shifts.
		for (int v : expected)
			assertEquals(v, t.decode(r, null));
	}
}
