/*
 * Tests FontFactory.getFont on font dictionaries built in memory, each fetched at size 10 in an
 * empty resource context. advance takes the x advance of a text segment and darkPixels counts ink
 * when the codes are drawn, both through FontTextTest helpers. The cases are a standard font with
 * WinAnsi encoding, a substituted TrueType name, an embedded TrueType program read from DejaVu
 * Sans on disk, and a one-glyph Type 3 font. They also cover a Type 0 font on Identity-H and
 * Identity-V, and fonts whose program or descriptor cannot be used.
 */
package com.solvalio.pdf.graphics.resources;

import static org.junit.jupiter.api.Assertions.*;

import com.solvalio.cmap.BaseFontObject;
import com.solvalio.cmap.FontTextTest;
import com.solvalio.pdf.content.ops.TextShowOperator;
import com.solvalio.pdf.objects.PDFDictionary;
import com.solvalio.pdf.objects.PDFName;
import com.solvalio.pdf.objects.PDFNumber;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfInteger;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfStream;

import java.io.File;
import java.nio.file.Files;

import org.apache.fontbox.ttf.TTFParser;
import org.apache.fontbox.ttf.TrueTypeFont;
import org.junit.jupiter.api.Test;

/**
 * Font dictionaries made for the test, through FontFactory.getFont: a standard font, a substituted
 * one, an embedded TrueType font, a Type 3 font and a Type 0 font on Identity-H.
 */
class FontFactoryTest {
	/**
	 * The embedded and Type 0 cases read this font file, so it must exist at this path.
	 */
	static final File DEJAVU = new File("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf");
	FontFactory factory = new FontFactory(new FontCache());
	FontContext context = new FontContext(null, new PDFDictionary());

	static PDFDictionary dict(Object... kv) {
		PDFDictionary d = new PDFDictionary();
		for (int i = 0; i < kv.length; i += 2) {
			Object v = kv[i + 1];
			// Strings become names and Integers become PdfIntegers; any other value must already
			// be a PdfObject.
			d.put((String) kv[i], v instanceof String ? new PDFName((String) v) : v instanceof Integer ? new PdfInteger((Integer) v) : (PdfObject) v);
		}
		return d;
	}

	static PdfArray array(Object... items) {
		PdfArray a = new PdfArray();
		for (Object o : items) {
			// As in dict, plus Doubles become PDFNumbers, so entries such as the FontMatrix scale
			// 0.001 can be written inline.
			a.addElement(o instanceof String ? new PDFName((String) o) : o instanceof Integer ? new PdfInteger((Integer) o) : o instanceof Double ? new PDFNumber((Double) o) : (PdfObject) o);
		}
		return a;
	}

	static PdfStream stream(byte[] data, Object... kv) {
		PdfStream s = new PdfStream(dict(kv));
		s.setRawData(data);
		return s;
	}

	static double advance(BaseFontObject f, String codes) {
		// Index 0 is the x advance; a glyph width of 667 at size 10 comes out as 6.67.
		return f.createSegment(FontTextTest.state(f), null, codes.toCharArray()).getAdvance()[0];
	}

	static int darkPixels(BaseFontObject font, String codes) {
		return FontTextTest.draw(font, new TextShowOperator(codes.toCharArray(), null))[2];
	}

	@Test
	void standardAndSubstitutedFonts() throws Exception {
		BaseFontObject helv = factory.getFont(dict("Type", "Font", "Subtype", "Type1", "BaseFont", "Helvetica", "Encoding", "WinAnsiEncoding"), 10, context);
		// Helvetica's widths for A, space and V are 667, 278 and 667, which add up to 1612; at
		// size 10 that gives 16.12.
		assertEquals(16.12, advance(helv, "A V"), 1e-6);
		// Code 0x80 in WinAnsiEncoding is the euro sign.
		assertEquals("A\u20ac", helv.toUnicode("A\u0080".toCharArray()));
		assertTrue(darkPixels(helv, "HH") > 20);
		// Arial,Bold is not installed: Helvetica-Bold (A 722) stands in
		BaseFontObject arial = factory.getFont(dict("Subtype", "TrueType", "BaseFont", "Arial,Bold"), 10, context);
		assertEquals(7.22, advance(arial, "A"), 1e-6);
	}

	@Test
	void embeddedTrueType() throws Exception {
		PdfStream file = stream(Files.readAllBytes(DEJAVU.toPath()));
		PDFDictionary fd = dict("Type", "FontDescriptor", "FontName", "DejaVuSans", "Flags", 32, "FontFile2", file);
		BaseFontObject f = factory.getFont(dict("Subtype", "TrueType", "BaseFont", "DejaVuSans", "FirstChar", 65, "LastChar", 65,
				"Widths", array(500), "Encoding", "WinAnsiEncoding", "FontDescriptor", fd), 10, context);
		// Widths sets A to 500, so the advance is 5 at size 10, taken from the dictionary.
		assertEquals(5, advance(f, "A"), 1e-6);
		assertEquals("AB", f.toUnicode("AB".toCharArray()));
		assertTrue(darkPixels(f, "BB") > 20);
	}

	@Test
	void type3Font() throws Exception {
		PdfStream square = stream("1000 0 0 0 1000 1000 d1 0 0 1000 1000 re f".getBytes());
		PDFDictionary font = dict("Subtype", "Type3", "FontMatrix", array(0.001, 0, 0, 0.001, 0, 0), "FontBBox", array(0, 0, 1000, 1000),
				"Encoding", dict("Differences", array(65, "square")), "CharProcs", dict("square", square),
				"FirstChar", 65, "LastChar", 65, "Widths", array(1000), "Resources", new PDFDictionary());
		BaseFontObject f = factory.getFont(font, 10, context);
		// A width of 1000 times the FontMatrix scale of 0.001 times size 10 gives 10 per glyph, so
		// two glyphs advance 20.
		assertEquals(20, advance(f, "AA"), 1e-6);
		// a 10 x 10 square a glyph
		assertEquals(200, darkPixels(f, "AA"), 20);
	}

	@Test
	void type0OnIdentityH() throws Exception {
		TrueTypeFont ttf = new TTFParser().parse(DEJAVU);
		// Under the Identity CIDToGIDMap each code is a glyph id, so the test takes H's glyph id
		// from the font file itself.
		int gH = ttf.getUnicodeCmapLookup().getGlyphId('H');
		PdfStream file = stream(Files.readAllBytes(DEJAVU.toPath()));
		PDFDictionary desc = dict("Subtype", "CIDFontType2", "BaseFont", "DejaVuSans",
				"CIDSystemInfo", dict("Registry", new PDFString("Adobe".getBytes()), "Ordering", new PDFString("Identity".getBytes()), "Supplement", 0),
				"FontDescriptor", dict("Flags", 4, "FontFile2", file), "W", array(gH, array(600)), "DW", 1000, "CIDToGIDMap", "Identity");
		PdfStream toUnicode = stream(String.format("1 beginbfchar <%04X> <0048> endbfchar", gH).getBytes());
		BaseFontObject f = factory.getFont(dict("Subtype", "Type0", "BaseFont", "DejaVuSans", "Encoding", "Identity-H",
				"DescendantFonts", array(desc), "ToUnicode", toUnicode), 10, context);
		// Identity-H reads two bytes per code with the high byte first, so the glyph id is split
		// into two chars.
		String codes = new String(new char[] { (char) (gH >> 8), (char) (gH & 0xFF) });
		assertEquals("H", f.toUnicode(codes.toCharArray()));
		// W gives this CID a width of 600, so two codes advance 12 at size 10; DW 1000 covers only
		// the other CIDs.
		assertEquals(12, advance(f, codes + codes), 1e-6);
		assertTrue(darkPixels(f, codes) > 10);
		// Identity-V: each glyph moves the pen down one em (DW2 -1000), none across
		BaseFontObject v = factory.getFont(dict("Subtype", "Type0", "BaseFont", "DejaVuSans", "Encoding", "Identity-V",
				"DescendantFonts", array(desc), "ToUnicode", toUnicode), 10, context);
		// getAdvance returns both x and y, here for two codes.
		double[] down = v.createSegment(FontTextTest.state(v), null, (codes + codes).toCharArray()).getAdvance();
		assertEquals(0, down[0], 1e-6);
		assertEquals(-20, down[1], 1e-6);
	}

	@Test
	void brokenFontsFallBackToHelvetica() throws Exception {
		// an embedded program that cannot be read: Helvetica draws, marked substituted
		PDFDictionary fd = dict("Flags", 32, "FontFile2", stream(new byte[] { 9, 9, 9, 9, 9 }));
		// Five bytes of 9 are no TrueType program. Helvetica's A is 667, hence the advance of
		// 6.67.
		BaseFontObject f = factory.getFont(dict("Subtype", "TrueType", "BaseFont", "Broken", "Encoding", "WinAnsiEncoding", "FontDescriptor", fd), 10, context);
		assertTrue(f.isSubstituted());
		assertEquals(6.67, advance(f, "A"), 1e-6);
		// a CID font without a descriptor becomes Helvetica
		PDFDictionary desc = dict("Subtype", "CIDFontType2", "BaseFont", "NoDescriptor");
		// Neither the Type 0 dictionary nor its descendant has anything to load a program from,
		// and the same 6.67 shows Helvetica in use.
		BaseFontObject g = factory.getFont(dict("Subtype", "Type0", "Encoding", "Identity-H", "DescendantFonts", array(desc)), 10, context);
		assertEquals(6.67, advance(g, "A"), 1e-6);
	}
}
