package com.solvalio.document;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The document jobs through PdfDocument: make, draw, assemble, save and open again (listed in
 * testExcludes until the document cycle builds).
 */
class DocumentJobsTest {
	@TempDir
	Path dir;

	@Test
	void drawsTextSavesAndOpensFromFileStreamAndUrl() throws Exception {
		PdfDocument doc = new PdfDocument();
		Graphics2D g = doc.addPage(612, 792).createGraphics();
		g.setFont(new Font("Helvetica", Font.PLAIN, 20));
		g.setColor(Color.BLUE);
		g.drawString("Hello hub", 72, 100);
		g.dispose();
		String file = dir.resolve("text.pdf").toString();
		doc.saveToFile(file);

		assertEquals(0, run("qpdf", "--check", file).exit);
		assertTrue(run("pdftotext", file, "-").out.contains("Hello hub"));
		assertEquals(1, new PdfDocument(file, null).getPageCount());
		try (InputStream in = new FileInputStream(file)) {
			assertEquals(1, new BaseDocument(in, null).getPageCount());
		}
		assertEquals(1, new BaseDocument(dir.resolve("text.pdf").toUri().toURL(), null).getPageCount());
	}

	@Test
	void movesRemovesAndAppendsPages() throws Exception {
		PdfDocument doc = new PdfDocument();
		for (int w = 100; w <= 300; w += 100)
			doc.addPage(w, 500);
		doc.movePage(0, 2);
		assertEquals(200, width(doc, 0));
		assertEquals(100, width(doc, 2));
		doc.removePage(0);
		PdfDocument other = new PdfDocument();
		other.addPage(400, 500);
		doc.append2(other);
		String file = dir.resolve("pages.pdf").toString();
		doc.saveToFile(file);

		PdfDocument back = new PdfDocument(file, null);
		assertEquals(3, back.getPageCount());
		assertEquals(300, width(back, 0));
		assertEquals(100, width(back, 1));
		assertEquals(400, width(back, 2));
		assertEquals(0, run("qpdf", "--check", file).exit);
	}

	private static double width(BaseDocument doc, int page) {
		return Math.round(doc.getPage2(page).getMediaBox().getWidth());
	}

	private static final class Result {
		int exit;
		String out;
	}

	private static Result run(String... cmd) throws Exception {
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		Result r = new Result();
		r.out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		r.exit = p.waitFor();
		return r;
	}
}
