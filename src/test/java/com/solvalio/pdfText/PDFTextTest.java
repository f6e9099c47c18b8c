/*
 * Tests text extraction with PDFText on PDFs written by hand. make builds one two-page file and
 * opens it once; the document, word, search and permissions tests all read that file, while the
 * ligature test writes its own. The checks cover whole-document and per-page text, word and line
 * lists with their boxes and angles, search with context, and selection by area or between two
 * cursor points. All positions are measured from the top of a 792-point page.
 */
package com.solvalio.pdfText;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvalio.cli.ProgramStartsTest;
import com.solvalio.pdf.PDFPassword;
import com.solvalio.pdf.PDFPermissionException;
import com.solvalio.pdf.TextPosition;
import com.solvalio.pdf.TextPositionWithContext;
import com.solvalio.pdf.text.TextTokenizer;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PDFTextTest {
	/**
	 * The 17 words of page 1 in reading order: first column, second column, then the rotated line.
	 */
	static final List<String> WORDS = Arrays.asList("The", "quick", "brown", "fox", "jumps", "over", "the", "lazy", "dog",
			"Second", "column", "has", "other", "words", "here", "Rotated", "line");

	@TempDir
	static File dir;
	static File pdf;
	static PDFText text;

	/** Two pages written by hand: two columns and a rotated line, then one line on page 2. */
	@BeforeAll
	static void make() throws Exception {
		String c1 = "BT /F1 12 Tf 14 TL 50 700 Td (The quick brown) Tj (fox jumps over) ' (the lazy dog.) ' ET\n"
				+ "BT /F1 12 Tf 14 TL 300 700 Td (Second column) Tj (has other) ' (words here.) ' ET\n"
				+ "BT /F1 12 Tf 0 1 -1 0 20 300 Tm (Rotated line) Tj ET";
		String c2 = "BT /F1 12 Tf 50 700 Td (Page two text) Tj ET";
		String page = "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Resources << /Font << /F1 5 0 R >> >> /Contents ";
		// The references expect object n to be objs[n - 1]: catalog 1, Pages 2, pages 3 and 4,
		// font 5, content streams 6 and 7, and the Info dictionary 8.
		String[] objs = { "<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R 4 0 R] /Count 2 >>",
				page + "6 0 R >>", page + "7 0 R >>", "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
				"<< /Length " + c1.length() + " >>\nstream\n" + c1 + "\nendstream",
				"<< /Length " + c2.length() + " >>\nstream\n" + c2 + "\nendstream", "<< /Title (Row eight) /Author (Tester) >>" };
		pdf = write("t.pdf", objs, " /Info 8 0 R /ID [<0123456789abcdef0123456789abcdef> <0123456789abcdef0123456789abcdef>]");
		text = new PDFText(pdf.getPath(), new PDFPassword(""));
	}

	static File write(String name, String[] objs, String trailer) throws Exception {
		File f = new File(dir, name);
		// ISO-8859-1 writes each char as one byte, so a /Length taken from String.length() matches
		// the stream bytes.
		Files.write(f.toPath(), ProgramStartsTest.pdf(trailer, objs).getBytes(StandardCharsets.ISO_8859_1));
		return f;
	}

	/** Word gaps made by TJ offsets and by a font change, and a ligature read as two letters. */
	@Test
	void spacesAndLigature() throws Exception {
		// Each -250 in the TJ array moves the next glyph right by 250/1000 of the 12-point size,
		// which is 3 points, and that gap must be read as a space. Code 2 is the fi ligature
		// through /Differences, and the ToUnicode CMap maps it to the letters f and i, so \002le
		// reads as file. packages follows a font switch and a 60-point move.
		String c = "BT /F1 12 Tf 72 700 Td [(a)-250(\\002le)-250(in)-250(the)]TJ /F2 12 Tf 60 0 Td (packages) Tj ET";
		String[] objs = { "<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
				"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Resources << /Font << /F1 5 0 R /F2 6 0 R >> >> /Contents 4 0 R >>",
				"<< /Length " + c.length() + " >>\nstream\n" + c + "\nendstream",
				"<< /Type /Font /Subtype /Type1 /BaseFont /Times-Roman /Encoding << /Differences [2 /fi] >> /ToUnicode 7 0 R >>",
				"<< /Type /Font /Subtype /Type1 /BaseFont /Courier >>",
				"<< >>\nstream\n1 begincodespacerange <00> <FF> endcodespacerange 1 beginbfchar <02> <00660069> endbfchar\nendstream" };
		PDFText t = new PDFText(write("lig.pdf", objs, "").getPath(), new PDFPassword(""));
		assertEquals("a file in the packages", t.getText(0).trim());
		assertEquals(1, t.findText(0, "packages", true, true).size());
	}

	@Test
	void documentAndPageText() throws Exception {
		assertEquals(2, text.getPageCount());
		assertEquals("t.pdf", text.getFileName());
		assertEquals("Row eight", text.getDocumentInfo().getTitle());
		assertEquals("Tester", text.getDocumentInfo().getAuthor());
		try (InputStream in = new FileInputStream(pdf)) {
			assertEquals(2, PDFText.getDocumentInfo(in, null).getPageCount());
		}
		// Demo mode turns token 25 ("other") into DEMO; the other lines come out whole, in column order.
		String[] lines = text.getText(0).split("\\R");
		assertEquals(Arrays.asList("The quick brown", "fox jumps over", "the lazy dog.", "Second column", "has DEMO",
				"words here.", "Rotated line"), Arrays.asList(lines));
		assertTrue(text.getText().endsWith("Rotated line" + TextTokenizer.LINE_SEPARATOR + "Page two text"), text.getText());
	}

	@Test
	void wordsAndPositions() throws Exception {
		assertEquals(WORDS, text.getWords(0));
		Vector all = text.getWords();
		assertEquals(20, all.size());
		assertEquals(Arrays.asList("Page", "two", "text"), all.subList(17, 20));

		Vector words = text.getWordsWithPositions(0);
		assertEquals(WORDS.size(), words.size());
		for (int i = 0; i < words.size(); i++) {
			String w = ((TextPosition) words.get(i)).getText();
			assertTrue(w.equals(WORDS.get(i)) || w.equals("DEMO"), w);
		}
		Rectangle2D the = ((TextPosition) words.get(0)).getSelectionShape().getBounds2D();
		assertEquals(50, the.getX(), 0.5);
		// The first word's box starts at its Td x of 50. Its baseline at 700 lies 92 points from
		// the top, and the box top sits about 12.9 above that, which gives 79.1.
		assertEquals(79.1, the.getY(), 0.5);
		// With only a space as separator, the ninth word keeps its period as dog., unlike the
		// plain word list, which gives dog.
		Vector spaced = text.getWordsWithPositions(0, " ");
		String dog = ((TextPosition) spaced.get(8)).getText();
		assertTrue(dog.equals("dog.") || dog.equals("DEMO"), dog);

		Vector lines = text.getLinesWithPositions(0);
		assertEquals(7, lines.size());
		TextPosition rotated = (TextPosition) lines.get(6);
		assertEquals("Rotated line".length(), rotated.getText().length());
		// The Tm matrix 0 1 -1 0 turns the text a quarter turn counterclockwise on the page, and
		// its angle is reported as -π/2.
		assertEquals(-Math.PI / 2, rotated.getAngle(), 1e-6);
		Rectangle2D box = rotated.getSelectionShape().getBounds2D();
		assertTrue(box.getHeight() > 3 * box.getWidth(), box.toString());
		assertEquals(0, ((TextPosition) lines.get(0)).getAngle(), 1e-6);
	}

	@Test
	void findAndSelect() throws Exception {
		// The counts show that the third argument selects exact case and the fourth selects whole
		// words. Ignoring case, The, the and the letters inside other give 3. Exact case for The
		// gives 1. Whole words drop other and leave 2.
		assertEquals(3, text.findText(0, "the", false, false).size());
		assertEquals(1, text.findText(0, "The", true, false).size());
		assertEquals(2, text.findText(0, "the", false, true).size());
		TextPositionWithContext jumps = (TextPositionWithContext) text.findText(0, "jumps", true, true).get(0);
		assertEquals("jumps", jumps.getText());
		assertEquals("fox ", jumps.getBeforeText());
		assertEquals(" over", jumps.getAfterText());
		assertEquals(1, jumps.getPageNumber());

		// The area runs from 97 to 105 from the top, just above the middle baseline of the second
		// column at 106 (792 - 686), between x 295 and 375.
		assertEquals("has other", text.getTextInArea(0, new Rectangle2D.Double(295, 97, 80, 8)));
		assertNull(text.getTextInArea(0, new Rectangle2D.Double(400, 400, 10, 10)));
		// The start point 75,88 lies in line one (baseline 92) after The, so the selection begins
		// at quick. The end point 104,118 lies in line three (baseline 120) and cuts it after the
		// d of dog.
		assertEquals("quick brown\nfox jumps over\nthe lazy d",
				text.getTextWithCursors(0, new Point2D.Double(75, 88), new Point2D.Double(104, 118)).replace("\r\n", "\n"));
		// started above the first line, the selection holds that line too
		assertEquals("The quick brown\nfox jumps over\nthe lazy d",
				text.getTextWithCursors(0, new Point2D.Double(75, 60), new Point2D.Double(104, 118)).replace("\r\n", "\n"));
	}

	@Test
	void permissionsPassword() throws Exception {
		File enc = new File(dir, "enc.pdf");
		// qpdf sets an empty user password, owner password owner, 256-bit AES and no extraction.
		// Reading all its output drains the pipe, so waitFor cannot block on a full buffer.
		Process p = new ProcessBuilder("qpdf", "--encrypt", "", "owner", "256", "--extract=n", "--", pdf.getPath(), enc.getPath())
				.redirectErrorStream(true).start();
		p.getInputStream().readAllBytes();
		assertEquals(0, p.waitFor());
		PDFText locked = new PDFText(enc.getPath(), new PDFPassword(""));
		// The empty user password opens the file, but text is refused until the owner password is
		// given; a wrong password returns false rather than throwing.
		assertThrows(PDFPermissionException.class, () -> locked.getText(0));
		assertFalse(locked.usePermissionsPassword("wrong"));
		assertTrue(locked.usePermissionsPassword("owner"));
		assertTrue(locked.getText(0).startsWith("The quick brown"));
	}
}
