package com.solvalio.pdf.text;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.Arrays;
import java.util.TreeSet;
import java.util.Set;
import java.util.Vector;

import org.junit.jupiter.api.Test;

import com.solvalio.pdf.TextPosition;
import com.solvalio.pdf.TextPositionWithContext;
import com.solvalio.pdf.objects.PDFNumber;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.objects.PdfArray;

class TextSegmentTest {
	/** A segment of 6-unit wide characters (font size 10) with its baseline at (x, y) in device space (y down). */
	static TextSegment seg(String text, double x, double y) {
		Vector offsets = new Vector();
		for (int i = 0; i < text.length(); i++)
			offsets.add(Double.valueOf(6 * i));
		TextSegment s = new TextSegment(text, 6 * text.length(), offsets, 8, 2, 10);
		s.setTransform(new AffineTransform(1, 0, 0, -1, x, y));
		return s;
	}

	static Vector texts(Vector positions) {
		Vector v = new Vector();
		for (Object o : positions)
			v.add(((TextPosition) o).getText());
		return v;
	}

	@Test
	void tokenizeSplitsWordsAndStripsQuotesAndPeriods() {
		assertEquals(Arrays.asList("Hello", "she", "said", "Wow", "it's", "x"),
				TextTokenizer.tokenize("\u201cHello,\u201d she said. (Wow)... \u2018it's\u2019 \"x\""));
	}

	@Test
	void searchWithAndWithoutMatchCaseAndWholeWord() {
		Vector content = new Vector(Arrays.asList(seg("The cat and the Catalog", 10, 100)));
		assertEquals(Arrays.asList("cat", "Cat"), texts(TextSegment.findTextPositions("cat", content, false, false)));
		assertEquals(Arrays.asList("cat"), texts(TextSegment.findTextPositions("cat", content, true, false)));
		assertEquals(Arrays.asList("Cat"), texts(TextSegment.findTextPositions("Cat", content, true, false)));
		assertEquals(0, TextSegment.findTextPositions("Cat", content, true, true).size());
		Vector hits = TextSegment.findTextPositions("cat", content, false, true);
		assertEquals(1, hits.size());
		// "cat" starts at character 4: 10 + 4 * 6 = 34, and spans three characters
		Rectangle2D r = ((TextPosition) hits.get(0)).getSelectionShape().getBounds2D();
		assertEquals(34, r.getMinX(), 1e-6);
		assertEquals(52, r.getMaxX(), 1e-6);

		TextPositionWithContext c = (TextPositionWithContext) TextSegment.findTextPositionsWithContext("and", content, 3, true, true).get(0);
		assertEquals("(P3) The cat ", c.getBeforeText());
		assertEquals(" the Catalog", c.getAfterText());
		assertEquals(3, c.getPageNumber());
	}

	@Test
	void textInAreaKeepsTheCoveredCharactersOfEachLine() {
		TextSegment line1 = seg("alpha beta", 10, 100);
		TextSegment line2 = seg("gamma delta", 10, 115);
		TextSegment line3 = seg("far away", 10, 300);
		// characters 6..9 of both lines: x from 46 to 70
		Rectangle2D area = new Rectangle2D.Double(45, 90, 24, 30);
		Set selected = new TreeSet();
		for (TextSegment s : new TextSegment[] { line1, line2, line3 })
			if (s.trimToRect(area))
				selected.add(s);
		assertEquals("beta\ndelt", new TextSelectionImpl(selected).getText());
	}

	@Test
	void mergeJoinsRunsOfOneLineWithASpaceAndKeepsLinesApart() {
		Vector v = TextSegment.mergeSegments(new Vector(Arrays.asList(seg("one", 10, 100), seg("two", 34, 100), seg("next", 10, 115))), true);
		assertEquals(Arrays.asList("one two", "next"), texts(toPositions(v)));
	}

	static Vector toPositions(Vector segs) {
		Vector v = new Vector();
		for (Object o : segs)
			v.add(((TextSegment) o).toTextPosition());
		return v;
	}

	static TextLayout glyphs(String s) {
		TextLayout.LayoutGlyph[] g = new TextLayout.LayoutGlyph[s.length()];
		for (int i = 0; i < g.length; i++)
			g[i] = new TextLayout.LayoutGlyph(new byte[] { (byte) s.charAt(i) }, new Rectangle2D.Double(0.5 * i, -0.2, 0.5, 1), s.charAt(i) == ' ');
		return new TextLayout(g, 0, 0);
	}

	@Test
	void clippingARunKeepsThePositionOfWhatStays() {
		RunSequence seq = new RunSequence();
		seq.addRun(glyphs("ABCD"), 0);
		seq.addRun(glyphs("EF"), 0.25);
		// keep C, D and E: x from 1.0 to 2.5 (E starts at 2.25)
		PdfArray ops = seq.clipTo(new Rectangle2D.Double(1.0, -1, 1.6, 3)).toOperators();
		assertEquals(-1000, ((PDFNumber) ops.get(0)).getValue(), 1e-9);
		assertArrayEquals("CD".getBytes(), ((PDFString) ops.get(1)).getBytes());
		assertEquals(-250, ((PDFNumber) ops.get(2)).getValue(), 1e-9);
		assertArrayEquals("E".getBytes(), ((PDFString) ops.get(3)).getBytes());

		TextRunList list = new TextRunList(seq);
		assertArrayEquals(new int[] { 2, 4 }, list.findCharRange(new Rectangle2D.Double(0.9, -0.2, 1.2, 1)));
		assertThrows(IllegalArgumentException.class, () -> list.subRange(5, 2));
	}

	@Test
	void redactionCutsTheGlyphsUnderTheMarkAndKeepsTheRestInPlace() {
		RunSequence seq = new RunSequence();
		seq.addRun(glyphs("ABCD"), 0);
		seq.addRun(glyphs("EF"), 0.25);
		// C and D (x 1.0 to 2.0) go; E keeps its place after the gap they leave
		PdfArray ops = seq.cutOut(new Rectangle2D.Double(1.0, -1, 1.0, 3));
		assertEquals(3, ops.size());
		assertArrayEquals("AB".getBytes(), ((PDFString) ops.get(0)).getBytes());
		assertEquals(-1250, ((PDFNumber) ops.get(1)).getValue(), 1e-9);
		assertArrayEquals("EF".getBytes(), ((PDFString) ops.get(2)).getBytes());
		// a cut at the end still advances as far as the whole text
		ops = seq.cutOut(new Rectangle2D.Double(2.0, -1, 2.0, 3));
		assertEquals(2, ops.size());
		assertArrayEquals("ABCD".getBytes(), ((PDFString) ops.get(0)).getBytes());
		assertEquals(-1250, ((PDFNumber) ops.get(1)).getValue(), 1e-9);
	}
}
