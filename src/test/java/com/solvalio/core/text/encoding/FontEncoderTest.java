package com.solvalio.core.text.encoding;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Vector;

import org.junit.jupiter.api.Test;

class FontEncoderTest {
	@Test
	void splitsTextIntoEncodableAndOutlinedRuns() {
		// drawText writes type 0 runs as text and outlines the others, one byte a character
		Vector runs = FontEncoder.getInstance().splitRuns("ab\u4e2d\u6587\u20ac");
		assertEquals(3, runs.size());
		FontRun first = (FontRun) runs.get(0), middle = (FontRun) runs.get(1), last = (FontRun) runs.get(2);
		assertEquals(0, first.getType());
		assertArrayEquals(new byte[] { 'a', 'b' }, first.getBytes());
		assertEquals(1, middle.getType());
		assertEquals(2, middle.getBytes().length);
		assertEquals(0, last.getType());
		assertArrayEquals(new byte[] { (byte) 0x80 }, last.getBytes()); // the euro sign in WinAnsi
		assertNull(FontEncoder.getInstance().encode("a\u4e2d", true));
	}

	@Test
	void symbolFontsUseTheirOwnEncodings() {
		assertArrayEquals(new byte[] { 0x61 }, new SymbolFontEncoder().encode("\u03b1", true));
		assertArrayEquals(new byte[] { 0x33 }, new StandardFontEncoder().encode("\u2713", true));
	}
}
