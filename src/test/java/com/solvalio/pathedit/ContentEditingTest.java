package com.solvalio.pathedit;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Vector;

import javax.imageio.ImageIO;

import com.solvalio.cli.ProgramStartsTest;
import com.solvalio.document.LayeredPage;
import com.solvalio.document.PdfDocument;
import com.solvalio.pdf.annotation.RedactAnnotation;
import com.solvalio.pdf.annotations.AnnotationCreator;
import com.solvalio.pdfText.PDFText;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Content editing (paths, images, text) through PathElementBuilder, redaction through
 * LayeredPage.applyToAnnotations, and ClipPathFixer, each saved and read back. Pages are 300 high:
 * pixel rows are 300 less the PDF y.
 */
class ContentEditingTest {
	/** A red path, an image with a green 10 pt square drawn in its corner after it, and a line of text. */
	static final String PATH_IMAGE_TEXT = "1 0 0 rg 20 220 60 40 re f q 40 0 0 40 150 220 cm /Im1 Do 0 1 0 rg 0 0 0.25 0.25 re f Q "
			+ "0 g BT /F1 20 Tf 20 100 Td (Secret) Tj [( words) -500] TJ ( here) Tj ET";
	/**
	 * Colours as 0xRRGGBB, the form share compares against.
	 */
	static final int RED = 0xff0000, GREEN = 0x00ff00, BLUE = 0x0000ff, BLACK = 0;

	@TempDir
	Path dir;

	@Test
	void recoloursAndResizesPathMovesAndResizesImageMovesAndColoursTextAndSaves() throws Exception {
		PdfDocument doc = open(PATH_IMAGE_TEXT);
		LayeredPage page = (LayeredPage) doc.getPage2(0);
		// Elements come in content order: 0 is the path, 1 the image, then 3 is "Secret", 4 "
		// words" and 5 " here".
		Vector elements = new PathElementBuilder(page, null).collectElements(page.getDisplayList());
		Vector undo = new Vector();
		MarkupGroup path = (MarkupGroup) elements.get(0);
		path.setColor(Color.GREEN, true, undo);
		// Width times 1.5 with the left edge kept: 60 becomes 90, so the path spans x 20 to 110.
		path.resizeByHandle(0, 1.5, 1, undo, 0);
		((ContentElement) elements.get(4)).setColorInRegion(new Rectangle2D.Double(0, 0, 300, 300), Color.RED);
		FieldGroup image = (FieldGroup) elements.get(1);
		// The 40 pt image at x 150..190, rows 40..80, moves 60 down to rows 100..140. Doubling it
		// about its top right corner gives x 110..190, rows 100..180.
		image.moveRecorded(0, 60, undo);
		image.resize(4, 2, 2, undo, 0);
		// "Secret", followed by more text in its block, moves up; " here", the last on the line,
		// moves down from x = 146.7, where " words" and its adjustment end.
		((ContentElement) elements.get(3)).moveRecorded(0, -100, undo);
		((ContentElement) elements.get(5)).moveRecorded(0, 50, undo);
		page.commit();
		String file = save(doc, "edited.pdf");

		// qpdf uncompresses the streams. The new fill "0 1 0 sc" must come after the old "1 0 0
		// rg" and before the path starts.
		assertTrue(run("qpdf", "--qdf", "--object-streams=disable", file, "-").matches("(?s).*1 0 0 rg\\s+0 1 0 sc\\s+20 220 m.*"));
		// Both our renderer and poppler must draw the same result.
		for (BufferedImage im : new BufferedImage[] { new PdfDocument(file, null).getPage2(0).renderImage(), poppler(file) }) {
			// The path is half as wide again from its left edge.
			assertTrue(share(im, 25, 45, 80, 30, GREEN) > 0.9);
			assertEquals(0, share(im, 25, 45, 80, 30, RED));
			// The image's top right corner stays where the move put it, (190, 200), and it doubles.
			assertTrue(share(im, 115, 105, 70, 70, BLUE) > 0.6);
			// The image's old place is empty.
			assertEquals(0, share(im, 150, 40, 40, 40, BLUE));
			// The square drawn after the image stays in place and green.
			assertTrue(share(im, 151, 71, 8, 8, GREEN) > 0.9);
			// "Secret" moved from rows 184..199 up to 84..99.
			assertTrue(share(im, 20, 84, 55, 15, BLACK) > 0.05);
			assertEquals(0, share(im, 20, 184, 55, 15, BLACK));
			// " words" is recoloured red but stays where it was.
			assertTrue(share(im, 85, 184, 50, 15, RED) > 0.05);
			assertEquals(0, share(im, 85, 184, 50, 15, BLACK));
			assertEquals(0, share(im, 140, 184, 50, 15, BLACK));
			assertEquals(0, share(im, 20, 234, 115, 15, BLACK));
			assertTrue(share(im, 140, 234, 45, 15, BLACK) > 0.05);
		}
	}

	@Test
	void redactionRemovesWhatTheMarksCoverAndKeepsTheRestInPlace() throws Exception {
		// The form Fm1 shows the line again lower down; the mark covers "words" in both.
		PdfDocument doc = open(PATH_IMAGE_TEXT + " q /Fm1 Do Q");
		LayeredPage page = (LayeredPage) doc.getPage2(0);
		RedactAnnotation mark = (RedactAnnotation) ((AnnotationCreator) doc.getSignatureVerifier()).createNote("me");
		// Covers x 86..134, rows 182..240: "words" on the page line and again in the form's lower
		// copy.
		mark.setBounds(86, 182, 48, 58);
		page.addAnnotation(mark);
		// A second mark covers the path's right quarter and the image's left half.
		mark = (RedactAnnotation) ((AnnotationCreator) doc.getSignatureVerifier()).createNote("me");
		// Covers x 65..170, rows 30..90. That is 15 of the path's 60 points (x 65..80) and the
		// image's x 150..170.
		mark.setBounds(65, 30, 105, 60);
		page.addAnnotation(mark);
		assertTrue(page.applyToAnnotations(i -> {}));
		String file = save(doc, "redacted.pdf");

		PDFText text = new PDFText(file, null);
		for (String s : new String[] { text.getText(0), run("pdftotext", file, "-") }) {
			// "Secret" and "here" each appear on the page and in the form, so there are 4 matches.
			assertEquals(4, s.split("Secret|here", -1).length - 1, s);
			assertFalse(s.contains("words"), s);
		}
		// Removing "words" must not shift the text after it.
		assertEquals(xOfHere(dir.resolve("in.pdf").toString()), xOfHere(file));
		BufferedImage im = poppler(file);
		assertTrue(share(im, 22, 42, 40, 36, RED) > 0.9);
		assertEquals(0, share(im, 67, 42, 12, 36, RED));
		// The covered half of the image reads back black, and the other half stays blue.
		assertTrue(share(im, 152, 42, 16, 36, BLACK) > 0.9);
		assertTrue(share(im, 172, 42, 16, 36, BLUE) > 0.9);
		// Applying the marks removes them from the page.
		assertEquals(0, new PdfDocument(file, null).getPage2(0).getAnnotations().size());
	}

	@Test
	void clipPathFixerGivesEachElementTheClipItReachesOutOf() throws Exception {
		// The clip ends at x = 150, so only x 100..150 of the 80 pt image shows.
		PdfDocument doc = open("q 0 0 150 300 re W n 1 0 0 rg 20 220 60 40 re f q 80 0 0 40 100 220 cm /Im1 Do Q "
				+ "0 g BT /F1 20 Tf 20 100 Td (Secret words here) Tj ET Q");
		LayeredPage page = (LayeredPage) doc.getPage2(0);
		Vector elements = new PathElementBuilder(page, null).collectElements(page.getDisplayList());
		// A move asks the page to rebuild, which runs ClipPathFixer; the image's clip moves with it.
		((FieldGroup) elements.get(1)).moveRecorded(-50, 0, new Vector());
		page.commit();
		String file = save(doc, "clipped.pdf");

		BufferedImage im = poppler(file);
		assertTrue(share(im, 25, 45, 20, 30, RED) > 0.9);
		assertTrue(share(im, 55, 45, 40, 30, BLUE) > 0.9);
		assertEquals(0, share(im, 105, 45, 40, 30, BLUE));
		// The text keeps its place and its clip at x = 150.
		assertTrue(share(im, 20, 184, 125, 15, BLACK) > 0.05);
		assertEquals(0, share(im, 152, 180, 48, 25, BLACK));
	}

	/**
	 * A 300 x 300 page with the content, font F1 (Helvetica), a blue 10 x 10 image Im1 and a form Fm1
	 * showing "Secret words here" at (20, 70).
	 */
	PdfDocument open(String content) throws Exception {
		// Objects are numbered 1 to 6 in array order. Each Length is the byte count of its stream:
		// 10 x 10 x 3 = 300 for the image and 51 for the form text.
		String[] objs = { "<</Type/Catalog/Pages 2 0 R>>", "<</Type/Pages/Kids[3 0 R]/Count 1>>",
				"<</Type/Page/Parent 2 0 R/MediaBox[0 0 300 300]/Contents 4 0 R/Resources<</Font<</F1<</Type/Font"
						+ "/Subtype/Type1/BaseFont/Helvetica/Encoding/WinAnsiEncoding>>>>/XObject<</Im1 5 0 R/Fm1 6 0 R>>>>>>",
				"<</Length " + content.length() + ">>stream\n" + content + "\nendstream",
				"<</Type/XObject/Subtype/Image/Width 10/Height 10/ColorSpace/DeviceRGB/BitsPerComponent 8/Length 300>>"
						+ "stream\n" + "\0\0\u00ff".repeat(100) + "\nendstream",
				"<</Type/XObject/Subtype/Form/BBox[0 0 300 300]/Length 51>>stream\n0 g BT /F1 20 Tf 20 70 Td (Secret words here) Tj ET\nendstream" };
		Path file = dir.resolve("in.pdf");
		Files.write(file, ProgramStartsTest.pdf("", objs).getBytes(StandardCharsets.ISO_8859_1));
		return new PdfDocument(file.toString(), null);
	}

	String save(PdfDocument doc, String name) throws Exception {
		String file = dir.resolve(name).toString();
		doc.saveToFile(file);
		return file;
	}

	static String xOfHere(String file) throws Exception {
		// The xMin pdftotext reports for the word "here".
		return run("pdftotext", "-bbox", file, "-").replaceAll("(?s).*?xMin=\"([^\"]*)\"[^>]*>here<.*", "$1");
	}

	/** The page as poppler's pdftoppm draws it. */
	BufferedImage poppler(String file) throws Exception {
		// At 72 dpi one pixel is one point, so pixel coordinates match page units.
		run("pdftoppm", "-png", "-r", "72", "-singlefile", file, dir.resolve("page").toString());
		return ImageIO.read(dir.resolve("page.png").toFile());
	}

	/** Share of the pixels in the box within 60 of rgb in each channel. */
	static double share(BufferedImage im, int x, int y, int w, int h, int rgb) {
		int n = 0;
		for (int i = x; i < x + w; i++)
			for (int j = y; j < y + h; j++) {
				// d is the largest difference over the three 8-bit channels. Only d < 60 counts.
				int p = im.getRGB(i, j), d = 0;
				for (int b = 0; b < 24; b += 8)
					d = Math.max(d, Math.abs((p >> b & 255) - (rgb >> b & 255)));
				if (d < 60)
					n++;
			}
		return n / (double) (w * h);
	}

	static String run(String... cmd) throws Exception {
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
		// A non-zero exit fails the test with the tool's output as the message.
		assertEquals(0, p.waitFor(), out);
		return out;
	}
}
