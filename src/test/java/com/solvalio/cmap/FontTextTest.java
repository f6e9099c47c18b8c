package com.solvalio.cmap;

import static org.junit.jupiter.api.Assertions.*;

import com.solvalio.fonts.cmap.ToUnicodeMap;
import com.solvalio.fonts.cmap.encoding.FontEncoder;
import com.solvalio.fonts.cmap.encoding.FontEncoderBase;
import com.solvalio.fonts.cmap.program.FontProgram;
import com.solvalio.pdf.content.GraphicsRenderer;
import com.solvalio.pdf.content.TextState;
import com.solvalio.pdf.content.ops.TextShowOperator;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfInteger;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/**
 * Text shown through the text operators with a standard Type 1 font, a CFF font and a Java font
 * standing in; CMaps and ToUnicode maps: advances, Unicode and pixels.
 */
public class FontTextTest {
	static final File HELVETICA = new File("/usr/share/fonts/type1/urw-base35/NimbusSans-Regular.t1");
	static final File DEJAVU = new File("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf");

	static FontProgram program(File f) throws Exception {
		return new FontProgram(ByteBuffer.wrap(Files.readAllBytes(f.toPath())));
	}

	public static DerivedFont helvetica(float size) throws Exception {
		FontEncoder enc = new FontEncoder(FontEncoderBase.forName("WinAnsiEncoding"), null, false, null);
		DerivedFont f = new DerivedFont("Helvetica", enc, null, new FontResource());
		f.setLayout(new GlyphLayout(program(HELVETICA), f, enc, size, null));
		return f;
	}

	public static TextState state(BaseFontObject font) {
		TextState ts = new TextState();
		ts.font = font;
		return ts;
	}

	/** Draws at (10, 10) on a white page 200 x 40, y up; returns the dark pixels' x extent and their count. */
	public static int[] draw(BaseFontObject font, TextShowOperator op) {
		BufferedImage img = new BufferedImage(200, 40, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 200, 40);
		g.dispose();
		GraphicsRenderer r = new GraphicsRenderer(img);
		r.graphics.setTransform(new AffineTransform(1, 0, 0, -1, 0, 40));
		r.getContext().textState.font = font;
		r.getContext().textState.setTextMatrix(AffineTransform.getTranslateInstance(10, 10));
		op.render(r);
		int minX = 999, maxX = -1, count = 0;
		for (int y = 0; y < 40; y++) {
			for (int x = 0; x < 200; x++) {
				if ((img.getRGB(x, y) & 0xFF) < 128) {
					minX = Math.min(minX, x);
					maxX = Math.max(maxX, x);
					count++;
				}
			}
		}
		return new int[] { minX, maxX, count };
	}

	@Test
	void standardFontAdvancesAndDraws() throws Exception {
		DerivedFont f = helvetica(10);
		TextState ts = state(f);
		ts.charSpacing = 1;
		ts.wordSpacing = 2;
		// A 667 + space 278 + V 667 at size 10, plus 3 x Tc and one Tw
		assertEquals(16.12 + 3 + 2, f.createSegment(ts, null, "A V".toCharArray()).getAdvance()[0], 1e-6);
		assertEquals("A V\u20ac", f.toUnicode("A V\u0080".toCharArray()));
		// extraction: the text and its width per unit of font size, spacing included
		com.solvalio.pdf.text.TextSegment seg = f.layoutText("A V".toCharArray(), ts);
		assertEquals("A V", seg.getText());
		assertEquals((16.12 + 3 + 2) / 10, seg.getWidth(), 1e-6);
		assertEquals(3, f.layoutGlyphs("A V".toCharArray(), ts).getText().length);
		assertArrayEquals(new byte[] { 'A', (byte) 0x80 }, f.encode("A\u20ac", true));
		assertNull(f.encode("A\u4e2d", true));
		// glyph outline in text space, y up: H stands on the baseline, about 7 units tall at size 10
		java.awt.geom.Rectangle2D h = f.getGlyphOutline('H').getBounds2D();
		assertEquals(0, h.getMinY(), 0.1);
		assertEquals(7.2, h.getMaxY(), 0.3);
		// a TJ offset of 1000 moves back one em
		PdfArray tj = new PdfArray();
		tj.addElement(new PDFString("A".getBytes()));
		tj.addElement(new PdfInteger(1000));
		assertEquals(6.67 - 10, f.createSegment(state(f), null, tj).getAdvance()[0], 1e-6);
		// codes past the Widths take MissingWidth, also at another size
		FontEncoder enc = new FontEncoder(FontEncoderBase.forName("WinAnsiEncoding"), null, false, null);
		FontResource r = new FontResource();
		r.firstChar = 'A';
		r.widths = new double[] { 0.5 };
		r.missingWidth = 300;
		DerivedFont w = new DerivedFont("Helvetica", enc, null, r);
		w.setLayout(new GlyphLayout(program(HELVETICA), w, enc, 10, null));
		BaseFontObject w20 = w.scaled(20);
		assertEquals(10 + 6, w20.createSegment(state(w20), null, "AZ".toCharArray()).getAdvance()[0], 1e-6);
		// the font at another size keeps its encoding and scales its widths
		assertEquals(13.34, f.scaled(20).createSegment(state(f.scaled(20)), null, "A".toCharArray()).getAdvance()[0], 1e-6);

		int[] box = draw(f, new TextShowOperator("HHHH".toCharArray(), null));
		assertTrue(box[2] > 20, "dark pixels");
		assertTrue(box[0] >= 10 && box[1] <= 10 + 4 * 7.22 + 1, "text from x 10 over its advance: " + box[0] + ".." + box[1]);
	}

	/** The CFF table of an OpenType font: what a FontFile3 /Type1C stream holds. */
	static byte[] cffTable(File otf) throws Exception {
		ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(otf.toPath()));
		for (int i = 0; i < b.getShort(4); i++) {
			int rec = 12 + 16 * i;
			if (b.getInt(rec) == 0x43464620) {
				byte[] cff = new byte[b.getInt(rec + 12)];
				b.position(b.getInt(rec + 8));
				b.get(cff);
				return cff;
			}
		}
		throw new AssertionError("no CFF table");
	}

	@Test
	void cffFontWithDifferences() throws Exception {
		FontProgram p = new FontProgram(ByteBuffer.wrap(cffTable(new File("/usr/share/fonts/opentype/urw-base35/NimbusSans-Regular.otf"))));
		// /Differences [97 /Euro /gwxyz]: a known name and one neither the glyph list nor the font has
		FontEncoderBase diff = (FontEncoderBase) FontEncoderBase.forName("WinAnsiEncoding").clone();
		diff.defineChar('a', '\u20ac', "Euro");
		diff.defineChar('b', (char) p.getCodeForName("gwxyz"), "gwxyz");
		FontEncoder enc = new FontEncoder(diff, null, false, null);
		DerivedFont f = new DerivedFont("NimbusSans", enc, null, new FontResource());
		f.setLayout(new GlyphLayout(p, f, enc, 10, null));
		assertEquals(5.56 + 6.67, f.createSegment(state(f), null, "aA".toCharArray()).getAdvance()[0], 1e-6);
		assertEquals("\u20acA", f.toUnicode("aA".toCharArray()));
		assertTrue(p.getGlyph(enc.mapChar('b'), false, false).isMissing());
		assertTrue(draw(f, new TextShowOperator("aaa".toCharArray(), null))[2] > 20);
	}

	@Test
	void javaFontStandsInForAFontThatIsNotEmbedded() throws Exception {
		FontEncoder enc = new FontEncoder(FontEncoderBase.forName("WinAnsiEncoding"), null, false, null);
		FontResource widths = new FontResource();
		widths.firstChar = 'A';
		widths.widths = new double[] { 0.722, 0.5 };
		DerivedFont f = new DerivedFont("Arial", enc, null, widths);
		java.awt.Font awt = java.awt.Font.createFont(java.awt.Font.TRUETYPE_FONT, DEJAVU);
		f.setLayout(new FontTextLayout(f, awt, 10, enc, null));
		// the dictionary's widths place the Java font's glyphs
		assertEquals(7.22 + 5, f.createSegment(state(f), null, "AB".toCharArray()).getAdvance()[0], 1e-6);
		int[] box = draw(f, new TextShowOperator("AAA".toCharArray(), null));
		assertTrue(box[2] > 20);
		assertTrue(box[0] >= 10 && box[1] <= 10 + 3 * 7.22 + 1, box[0] + ".." + box[1]);
	}

	@Test
	void cmapWithMixedCodeLengths() throws Exception {
		// one-byte codes 00-80, two-byte codes 8140-9FFC
		String text = "begincmap /WMode 0 def 2 begincodespacerange <00> <80> <8140> <9FFC> endcodespacerange\n"
				+ "1 begincidrange <20> <7E> 1 endcidrange 1 begincidrange <8140> <817E> 633 endcidrange\n"
				+ "1 begincidchar <8150> 9000 endcidchar endcmap";
		CMap cmap = new CMap(new ByteArrayInputStream(text.getBytes("ISO-8859-1")), 0);
		char[] cids = cmap.decodeString(new char[] { 'A', 0x81, 0x41, 0x81, 0x50 });
		assertArrayEquals(new char[] { (char) 34, (char) 634, (char) 9000 }, cids);
		assertEquals(0, cmap.getWMode());
		assertFalse(cmap.isVertical());
		assertTrue(cmap.isFromStream());
	}

	@Test
	void toUnicodeRanges() throws Exception {
		String text = "2 beginbfrange <0010> <0012> <0061> <0020> <0021> [<00660066> /Euro] endbfrange\n"
				+ "1 beginbfchar <0030> <D835DC00> endbfchar";
		ToUnicodeMap map = new ToUnicodeMap(new ByteArrayInputStream(text.getBytes("ISO-8859-1")));
		assertEquals("c", map.lookup(0x12));
		assertEquals("ff", map.lookup(0x20));
		assertEquals("\u20ac", map.lookup(0x21));
		assertEquals("\uD835\uDC00", map.lookup(0x30));
		assertNull(map.lookup(0x13));
	}
}
