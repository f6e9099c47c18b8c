package com.solvalio.document;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import com.solvalio.pdf.Bookmark;
import com.solvalio.pdf.IEmbeddedFile;
import com.solvalio.pdf.Layer;
import com.solvalio.pdf.PDFPassword;
import com.solvalio.pdf.PDFPasswordException;
import com.solvalio.pdf.TIFFOptions;
import com.solvalio.pdf.permissions.BasePermissions;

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
		g.fillRect(300, 300, 50, 40);
		g.dispose();
		String file = dir.resolve("text.pdf").toString();
		doc.saveToFile(file);

		assertEquals(0, run("qpdf", "--check", file).exit);
		assertTrue(run("pdftotext", file, "-").out.contains("Hello hub"));
		PdfDocument back = new PdfDocument(file, null);
		assertEquals(1, back.getPageCount());
		java.io.StringWriter svg = new java.io.StringWriter();
		back.getPage2(0).writeSvg(svg);
		assertTrue(svg.toString().startsWith("<svg"));
		assertTrue(svg.toString().contains("fill=\"#0000FF\" style=\"font-family: 'Helvetica';font-size:15pt;color: blue\">Hello hub</text>"), svg.toString());
		assertTrue(svg.toString().contains("fill:#0000FF;\" d=\"M 300 492 L 350 492 L 350 452 L 300 452 L 300 492 z \"/>"), svg.toString());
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

	@Test
	void imagePagesRenderAndExport() throws Exception {
		BufferedImage red = new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB);
		Graphics2D rg = red.createGraphics();
		rg.setColor(Color.RED);
		rg.fillRect(0, 0, 60, 40);
		rg.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(red, "png", png);
		ByteArrayOutputStream jpg = new ByteArrayOutputStream();
		ImageIO.write(red, "jpg", jpg);

		PdfDocument doc = new PdfDocument();
		doc.addPngImage(new ByteArrayInputStream(png.toByteArray()));
		doc.addJpegImage(new ByteArrayInputStream(jpg.toByteArray()));
		assertEquals(2, doc.getPageCount());

		String file = dir.resolve("images.pdf").toString();
		doc.saveToFile(file);
		doc = new PdfDocument(file, null);
		BufferedImage page = doc.getPage2(0).renderImage();
		Color c = new Color(page.getRGB(page.getWidth() / 2, page.getHeight() / 2));
		assertTrue(c.getRed() > 200 && c.getGreen() < 60 && c.getBlue() < 60, c.toString());

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		doc.getPage2(1).exportPng(out, 72);
		assertNotNull(ImageIO.read(new ByteArrayInputStream(out.toByteArray())));
		out.reset();
		doc.saveAsTiff(out, new TIFFOptions(72, "LZW"));
		try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(out.toByteArray()))) {
			ImageReader reader = ImageIO.getImageReadersByFormatName("tiff").next();
			reader.setInput(in);
			assertEquals(2, reader.getNumImages(true));
		}
	}

	@Test
	void keepsViewSettingsRotationOutlinesAndLayers() throws Exception {
		PdfDocument doc = new PdfDocument();
		PdfPage page = doc.addPage(612, 792);
		doc.addPage(612, 792);
		page.setRotation(90);
		Layer layer = doc.addLayer("Notes", 0);
		Graphics2D g = page.createLayerGraphics(layer);
		g.fillRect(10, 10, 50, 50);
		g.dispose();
		doc.createOutlines().addChild("Second", 1);
		doc.setPageMode("UseOutlines");
		doc.setPageLayout("TwoColumnLeft");
		doc.setOpenView("FitH");
		String file = dir.resolve("settings.pdf").toString();
		doc.saveToFile(file);

		PdfDocument back = new PdfDocument(file, null);
		assertEquals(90, back.getPage2(0).getRotation());
		assertEquals("UseOutlines", back.getPageMode());
		assertEquals("TwoColumnLeft", back.getPageLayout());
		Bookmark second = (Bookmark) back.getBookmarkRoot().getChildren().get(0);
		assertEquals("Second", second.getTitle());
		assertEquals(1, second.getPageIndex());
		assertEquals(0, run("qpdf", "--check", file).exit);
		assertTrue(run("qpdf", "--qdf", "--object-streams=disable", file, "-").out.contains("(Notes)"));
	}

	@Test
	void encryptsEmbedsAndImportsPages() throws Exception {
		PdfDocument source = new PdfDocument();
		Graphics2D g = source.addPage(300, 300).createGraphics();
		g.setFont(new Font("Helvetica", Font.PLAIN, 12));
		g.drawString("imported words", 20, 50);
		g.dispose();

		PdfDocument doc = new PdfDocument();
		doc.addPage(612, 792);
		doc.insertPage(source.getPage2(0), 0);
		java.io.File attachment = dir.resolve("notes.txt").toFile();
		java.nio.file.Files.write(attachment.toPath(), "attached".getBytes(StandardCharsets.US_ASCII));
		assertTrue(doc.embedFile(attachment));
		doc.encrypt("user", "owner", new BasePermissions(), null, 1); // 1: AES-128, as the secure command line passes
		String file = dir.resolve("secured.pdf").toString();
		doc.saveToFile(file);

		assertThrows(PDFPasswordException.class, () -> new PdfDocument(file, new PDFPassword("wrong")));
		PdfDocument back = new PdfDocument(file, new PDFPassword("user"));
		assertEquals(2, back.getPageCount());
		assertTrue(back.isEncrypted());
		assertEquals(300, width(back, 0));
		assertTrue(back.getPageText(0).contains("imported"), back.getPageText(0));
		IEmbeddedFile embedded = (IEmbeddedFile) back.getCatalogItems().get(0);
		assertEquals("notes.txt", embedded.getFileName());
		assertEquals(8, embedded.getSize());
		assertEquals(0, run("qpdf", "--check", "--password=user", file).exit);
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
