package com.solvalio.fonts.cmap.program;

import static org.junit.jupiter.api.Assertions.*;

import com.solvalio.fonts.cmap.encoding.FontEncoderBase;
import com.solvalio.fonts.cmap.encoding.GlyphNames;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/**
 * Font programs read through fontbox and the encodings that key their glyphs.
 */
class FontProgramTest {
	static final File HELVETICA = new File("/usr/share/fonts/type1/urw-base35/NimbusSans-Regular.t1");
	static final File DEJAVU = new File("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf");

	static FontProgram load(byte[] b) throws Exception {
		return new FontProgram(ByteBuffer.wrap(b));
	}

	@Test
	void type1WidthsFollowTheEncoding() throws Exception {
		FontProgram p = load(Files.readAllBytes(HELVETICA.toPath()));
		assertEquals(1000, p.getUnitsPerEm());
		assertEquals(0.001, p.getFontMatrix().getScaleX(), 1e-9);
		FontEncoderBase win = FontEncoderBase.forName("WinAnsiEncoding");
		// Helvetica metrics: A 667, space 278, Euro 556
		assertEquals(667, p.getGlyph(win.getUnicode('A'), false, false).getAdvance(), 0.5);
		assertEquals(278, p.getGlyph(win.getUnicode(' '), false, false).getAdvance(), 0.5);
		assertEquals('\u20AC', win.getUnicode(0x80));
		assertFalse(p.getGlyph(win.getUnicode(0x80), false, false).isMissing());
		assertTrue(p.getGlyph(0x4E2D, false, false).isMissing());
		// the built-in encoding is StandardEncoding: 0x27 is quoteright
		assertEquals('\u2019', p.getEncoding().getUnicode(0x27));
	}

	@Test
	void pfbAndHexPfaReadLikeBinaryPfa() throws Exception {
		// the .t1 file is a PFA with a binary encrypted part; build the PFB and hex forms from it
		byte[] t1 = Files.readAllBytes(HELVETICA.toPath());
		String text = new String(t1, "ISO-8859-1");
		int clear = text.indexOf("eexec") + 6;
		int trailer = text.lastIndexOf("cleartomark");
		while (t1[trailer - 1] == '0' || Character.isWhitespace(t1[trailer - 1])) {
			trailer--;
		}
		ByteArrayOutputStream pfb = new ByteArrayOutputStream();
		segment(pfb, 1, t1, 0, clear);
		segment(pfb, 2, t1, clear, trailer - clear);
		segment(pfb, 1, t1, trailer, t1.length - trailer);
		pfb.write(new byte[] { (byte) 0x80, 3 });
		ByteArrayOutputStream pfa = new ByteArrayOutputStream();
		pfa.write(t1, 0, clear);
		for (int i = clear; i < trailer; i++) {
			pfa.write(String.format(i % 32 == 31 ? "%02x\n" : "%02x", t1[i] & 0xFF).getBytes());
		}
		pfa.write(t1, trailer, t1.length - trailer);
		for (byte[] b : new byte[][] { pfb.toByteArray(), pfa.toByteArray() }) {
			assertEquals(722, load(b).getGlyph('C', false, false).getAdvance(), 0.5);
		}
	}

	static void segment(ByteArrayOutputStream out, int type, byte[] b, int off, int len) {
		out.write(0x80);
		out.write(type);
		for (int i = 0; i < 4; i++) {
			out.write(len >> (8 * i));
		}
		out.write(b, off, len);
	}

	@Test
	void trueTypeWidthsMatchJava() throws Exception {
		FontProgram p = load(Files.readAllBytes(DEJAVU.toPath()));
		assertNull(p.getFontMatrix());
		int upem = p.getUnitsPerEm();
		Font awt = Font.createFont(Font.TRUETYPE_FONT, DEJAVU).deriveFont((float) upem);
		FontRenderContext frc = new FontRenderContext(null, false, true);
		for (char c : "Aw\u00e9\u20ac".toCharArray()) {
			double expected = awt.createGlyphVector(frc, new char[] { c }).getGlyphMetrics(0).getAdvance();
			assertEquals(expected, p.getGlyph(c, false, false).getAdvance(), 0.5, "advance of " + c);
		}
		// a glyph name without Unicode keys its glyph by index
		int key = p.getCodeForName("A");
		assertEquals(p.getGlyph('A', false, false).getAdvance(), p.getGlyph(key, false, false).getAdvance());
	}

	@Test
	void encodingsMapCodesToUnicode() {
		assertEquals('\u03B1', FontEncoderBase.forName("Symbol").getUnicode('a'));
		assertEquals('\u00C4', FontEncoderBase.forName("MacRomanEncoding").getUnicode(0x80));
		assertEquals("\u2022\u02D8", new String(FontEncoderBase.forName("PDFDocEncoding").decode(new byte[] { (byte) 0x80, 0x18 })));
		assertEquals(0x2701, GlyphNames.find("a1").intValue());
		assertEquals('A', GlyphNames.find("uni0041").intValue());
		assertNull(GlyphNames.find("no-such-glyph"));
		assertNull(FontEncoderBase.forName("NoEncoding"));
		// a Differences entry changes only the copy
		FontEncoderBase std = FontEncoderBase.forName("StandardEncoding");
		FontEncoderBase diff = (FontEncoderBase) std.clone();
		diff.defineChar('A', (char) GlyphNames.find("Euro").intValue(), "Euro");
		assertEquals('\u20AC', diff.getUnicode('A'));
		assertEquals('A', std.getUnicode('A'));
		assertEquals('A', diff.encode("\u20AC", true)[0]);
		assertNull(std.encode("\u20AC", true));
	}

	@Test
	void unknownBytesAreRefused() {
		assertThrows(FontProgram.ParseException.class, () -> load(new byte[] { 9, 9, 9, 9, 9, 9 }));
		assertThrows(FontProgram.ParseException.class, () -> load("%!PS-AdobeFont no eexec".getBytes()));
	}
}
