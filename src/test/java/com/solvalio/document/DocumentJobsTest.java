/*
 * Builds documents through PdfDocument and BaseDocument, saves each into the per-test temporary
 * directory, opens it again and checks pages, rendered pixels, text, outlines, layers, settings
 * and exports. The external tools qpdf and pdftotext are started through run(), both to check the
 * saved file's structure and to extract text independently of the library, so they must be on the
 * path. Small PDFs are written by hand as strings through write() or ProgramStartsTest.pdf.
 * Rendered images are sampled at fixed points and compared per channel with assertClose, and page
 * widths are compared rounded through width().
 */
package com.solvalio.document;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.awt.print.PageFormat;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Vector;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

import com.solvalio.cli.ProgramStartsTest;
import com.solvalio.pdf.Bookmark;
import com.solvalio.pdf.IEmbeddedFile;
import com.solvalio.pdf.Layer;
import com.solvalio.pdf.PDFPassword;
import com.solvalio.pdf.PDFPasswordException;
import com.solvalio.pdf.PDFPermissionException;
import com.solvalio.pdf.TIFFOptions;
import com.solvalio.pdf.TextToPDFSettings;
import com.solvalio.pdf.objects.PDFDictionary;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.permissions.BasePermissions;
import com.solvalio.viewer.actions.Destination;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The document jobs through PdfDocument: make, draw, assemble, image and text pages, boxes and
 * layers, document settings, save and open again, export pages as images.
 */
class DocumentJobsTest {
	/**
	 * JUnit fills this with a fresh directory for each test, so file names such as named.pdf can
	 * repeat across tests without clashing.
	 */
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
		// Both rectangles are appended with the same winding, so under the even-odd rule the inner
		// 40 x 40 square is crossed twice and stays unfilled.
		GeneralPath ring = new GeneralPath(GeneralPath.WIND_EVEN_ODD); // its hole stays empty
		ring.append(new Rectangle2D.Double(400, 300, 60, 60), false);
		ring.append(new Rectangle2D.Double(410, 310, 40, 40), false);
		g.fill(ring);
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
		// The rectangle drawn at y 300 to 340 appears at 492 and 452, which is 792 - 300 and 792 -
		// 340, so the SVG path keeps the page's y-up coordinates from the 792-point-high page.
		assertTrue(svg.toString().contains("fill:#0000FF;\" d=\"M 300 492 L 350 492 L 350 452 L 300 452 L 300 492 z \"/>"), svg.toString());
		assertTrue(svg.toString().contains("fill-rule:evenodd;"), svg.toString());
		try (InputStream in = new FileInputStream(file)) {
			// The same saved file is opened a second and a third time, from an input stream and
			// from a file URL, and each way must find the single page.
			assertEquals(1, new BaseDocument(in, null).getPageCount());
		}
		assertEquals(1, new BaseDocument(dir.resolve("text.pdf").toUri().toURL(), null).getPageCount());
	}

	@Test
	void drawingStateEndsWithItsGraphics() throws Exception {
		PdfDocument doc = new PdfDocument();
		doc.addPage(200, 200); // the watermark alone
		PdfPage page = doc.addPage(200, 200);
		Graphics2D g = page.createGraphics();
		g.setColor(new Color(0, 0, 255, 60));
		g.fillRect(0, 0, 20, 20);
		// g2 is a child of g: its clip must end when it is disposed, while g keeps its own
		// translucent colour for the next fill.
		Graphics2D g2 = (Graphics2D) g.create();
		g2.clipRect(80, 0, 20, 20);
		g2.dispose(); // its clip ends with it; the colour stays translucent
		g.fillRect(100, 0, 20, 20);
		g.setColor(Color.RED);
		g.fillRect(20, 0, 20, 20);
		g.clipRect(0, 0, 20, 20);
		// A second graphics on the same page must start from default state, so the fill at x 40 is
		// expected black, with neither the red colour nor the 0..20 clip of the first graphics.
		g = page.createGraphics();
		g.fillRect(40, 0, 20, 20);
		g.setColor(new Color(0, 0, 255, 60)); // clip and opacity left for the watermark
		g.clipRect(60, 0, 20, 20);
		g.fillRect(60, 0, 20, 20);
		String file = dir.resolve("state.pdf").toString();
		doc.saveToFile(file);

		doc = new PdfDocument(file, null);
		BufferedImage blank = doc.getPage2(0).renderImage(), drawn = doc.getPage2(1).renderImage();
		assertClose(Color.RED, new Color(drawn.getRGB(30, 10)), 20);
		assertClose(Color.BLACK, new Color(drawn.getRGB(50, 10)), 20);
		// Blue with alpha 60 over white gives 255 * (1 - 60/255) = 195 in red and green and 255 in
		// blue, which is the colour the fill at x 100 must render.
		assertClose(new Color(195, 195, 255), new Color(drawn.getRGB(110, 10)), 20);
		// Everything was drawn in the top 20 rows, so rows 20 to 199 must match the untouched
		// first page pixel for pixel, including where the clip and colour left set on the
		// undisposed graphics could reach.
		assertArrayEquals(blank.getRGB(0, 20, 200, 180, null, 0, 200), drawn.getRGB(0, 20, 200, 180, null, 0, 200));
	}

	@Test
	void movesRemovesAndAppendsPages() throws Exception {
		PdfDocument doc = new PdfDocument();
		for (int w = 100; w <= 300; w += 100)
			doc.addPage(w, 500);
		doc.createOutlines().addChild("w100", 0);
		doc.getBookmarkRoot().addChild("w200", 1);
		// Widths start as 100, 200, 300; moving page 0 to 2 gives 200, 300, 100, then
		// removePage(0) drops the 200-wide page and the bookmark w200 that pointed to it.
		doc.movePage(0, 2);
		assertEquals(200, width(doc, 0));
		assertEquals(100, width(doc, 2));
		doc.removePage(0);
		PdfDocument other = new PdfDocument();
		other.addPage(400, 500).createGraphics().drawString("read back", 20, 20);
		String otherFile = dir.resolve("other.pdf").toString();
		other.saveToFile(otherFile);
		other = new PdfDocument(otherFile, null); // pages read from a file: their contents are parsed streams
		doc.importPage(other.getPage2(0));
		// The order after the imports is 300, 100, 400 (imported), 400 (appended), 500
		// (named.pdf), so five pages with Chap1 on the last, index 4.
		doc.append2(other);
		doc.append2(new PdfDocument(write("named.pdf", "%PDF-1.4\n1 0 obj<</Type/Catalog/Pages 2 0 R/Names<</Dests<</Names[(Chap1)4 0 R]>>>>>>endobj\n"
				+ "2 0 obj<</Type/Pages/Kids[3 0 R]/Count 1>>endobj\n3 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 500 500]>>endobj\n"
				+ "4 0 obj[3 0 R/Fit]endobj\ntrailer<</Root 1 0 R>>\n%%EOF\n").toString(), null)); // a destination as an indirect object
		String file = dir.resolve("pages.pdf").toString();
		doc.saveToFile(file);

		PdfDocument back = new PdfDocument(file, null);
		assertEquals(5, back.getPageCount());
		assertEquals(4, back.getNamedDestination("Chap1").getPage().getPageIndex());
		assertEquals(300, width(back, 0));
		assertEquals(100, width(back, 1));
		assertEquals(400, width(back, 2));
		assertTrue(back.getPageText(2).contains("read back"), back.getPageText(2));
		assertEquals(400, width(back, 3));
		Vector<?> marks = back.getBookmarkRoot().getChildren(); // the mark of the removed page goes with it
		// w100 pointed at index 0 before the move; after the move and the removal its page sits at
		// index 1.
		assertEquals("w100 1", ((Bookmark) marks.get(0)).getTitle() + " " + ((Bookmark) marks.get(0)).getPageIndex());
		assertEquals(1, marks.size());
		assertEquals(0, run("qpdf", "--check", file).exit);

		// Go-to actions to a removed page leave the open action chain; the actions after them stay.
		PdfDocument chain = new PdfDocument(write("chain.pdf", ProgramStartsTest.pdf("", "<</Type/Catalog/Pages 2 0 R/OpenAction<</S/GoTo/D[4 0 R/Fit]"
				+ "/Next<</S/Named/N/NextPage/Next[<</S/GoTo/D[4 0 R/Fit]/Next<</S/Named/N/LastPage>>>>]>>>>>>", "<</Type/Pages/Kids[3 0 R 4 0 R]/Count 2>>",
				"<</Type/Page/Parent 2 0 R/MediaBox[0 0 500 500]>>", "<</Type/Page/Parent 2 0 R/MediaBox[0 0 500 500]>>")).toString(), null);
		// The page at index 1 is the one 4 0 R refers to, the second Kids entry. The opening GoTo
		// targets it, so its Next, the NextPage action, must take its place; inside that action's
		// Next array the GoTo is replaced by the LastPage action chained after it.
		chain.removePage(1);
		PDFDictionary open = (PDFDictionary) chain.getCatalog().getObject("OpenAction");
		assertEquals("NextPage LastPage", open.getObject("N").getName() + " "
				+ ((PDFDictionary) ((PdfArray) open.getObject("Next")).getResolved(0)).getObject("N").getName());
	}

	@Test
	void imageAndTextFilesBecomePages() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// filled(..., true) leaves the right half transparent, so the PNG page carries the
		// transparency that is checked later through its soft mask.
		ImageIO.write(filled(Color.RED, true), "png", png);
		ByteArrayOutputStream jpg = new ByteArrayOutputStream();
		ImageIO.write(filled(Color.RED, false), "jpg", jpg);
		File gif = dir.resolve("green.gif").toFile();
		ImageIO.write(filled(Color.GREEN, false), "gif", gif);
		File tif = dir.resolve("frames.tif").toFile();
		ImageWriter w = ImageIO.getImageWritersByFormatName("tiff").next();
		// The two frames are written as one sequence, so the TIFF file adds two pages, red then
		// blue.
		try (ImageOutputStream out = ImageIO.createImageOutputStream(tif)) {
			w.setOutput(out);
			w.prepareWriteSequence(null);
			w.writeToSequence(new IIOImage(filled(Color.RED, false), null, null), null);
			w.writeToSequence(new IIOImage(filled(Color.BLUE, false), null, null), null);
			w.endWriteSequence();
		}
		WritableRaster cmyk = Raster.createInterleavedRaster(DataBuffer.TYPE_BYTE, 60, 40, 4, null);
		for (int i = 0; i < 60 * 40; i++)
			cmyk.setPixel(i % 60, i / 60, new int[] { 255, 0, 0, 255 }); // red in Adobe's inverted CMYK
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		w = ImageIO.getImageWritersByFormatName("jpg").next();
		try (ImageOutputStream out = ImageIO.createImageOutputStream(raw)) {
			w.setOutput(out);
			w.write(new IIOImage(cmyk, null, null));
		}
		String jpeg = raw.toString(StandardCharsets.ISO_8859_1); // with a JFIF marker, whose metadata the JDK refuses on CMYK, and Adobe's
		Path cmykFile = dir.resolve("cmyk.jpg");
		// The two extra segments are inserted right after the two-byte start marker, ahead of
		// everything the JDK writer produced.
		Files.write(cmykFile, (jpeg.substring(0, 2) + "\u00ff\u00e0\0\20JFIF\0\1\1\0\0\1\0\1\0\0\u00ff\u00ee\0\16Adobe\0d\0\0\0\0\0"
				+ jpeg.substring(2)).getBytes(StandardCharsets.ISO_8859_1));
		Path txt = dir.resolve("words.txt");
		Files.write(txt, "alpha beta\nalpha beta\fgamma delta".getBytes(StandardCharsets.UTF_8));
		TextToPDFSettings settings = new TextToPDFSettings();
		// The form feed in the text splits it into two pages, so the text file adds pages 5 and 6.
		settings.setPageBreakChar('\f');
		settings.setCharset("UTF-8");

		PdfDocument doc = new PdfDocument();
		doc.addPngImage(new ByteArrayInputStream(png.toByteArray()));
		doc.addJpegImage(new ByteArrayInputStream(jpg.toByteArray()));
		doc.addImageFile(gif);
		doc.addImageFile(tif);
		doc.addTextFile(txt.toString(), settings);
		doc.addImageFile(cmykFile.toFile());
		String file = dir.resolve("images.pdf").toString();
		doc.saveToFile(file);

		doc = new PdfDocument(file, null);
		// One PNG, one JPEG, one GIF, two TIFF frames, two text pages and the CMYK JPEG make eight
		// pages.
		assertEquals(8, doc.getPageCount());
		Color[] expected = { Color.RED, Color.RED, Color.GREEN, Color.RED, Color.BLUE };
		for (int i = 0; i < expected.length; i++) {
			// Each image page takes the image's size, 60 x 40, as its page width.
			assertEquals(60, width(doc, i));
			BufferedImage page = doc.getPage2(i).renderImage();
			// Sampling a quarter of the way across stays in the left half, the opaque part of the
			// half-clear PNG.
			assertClose(expected[i], new Color(page.getRGB(page.getWidth() / 4, page.getHeight() / 2)), 80);
		}
		BufferedImage cmykPage = doc.getPage2(7).renderImage();
		assertClose(Color.RED, new Color(cmykPage.getRGB(30, 20)), 80);
		BufferedImage clear = doc.getPage2(0).renderImage(); // the PNG's transparent half, through its soft mask
		assertClose(Color.WHITE, new Color(clear.getRGB(clear.getWidth() * 3 / 4, clear.getHeight() / 2)), 80);
		BufferedImage text = doc.getPage2(5).renderImage();
		assertTrue(darkPixels(text, 72, 60, 200, 16) > 20); // the first line, 12 points, its baseline one inch down
		assertTrue(darkPixels(text, 72, 76, 200, 12) > 20); // the second line, one line height below
		// pdftotext -f counts from 1, so 6 starts at the first text page; it separates pages with
		// a form feed, so gamma delta after the first form feed proves it landed on the next page.
		String pages = run("pdftotext", "-f", "6", file, "-").out;
		assertTrue(pages.contains("alpha beta") && pages.indexOf("gamma delta") > pages.indexOf('\f'), pages);

		PageFormat format = new PageFormat();
		BaseDocument fromText = BaseDocument.createFromText("Hello from text\nsecond line", format);
		String textFile = dir.resolve("fromtext.pdf").toString();
		fromText.saveToFile(textFile);
		// The page made from text must take the width of the PageFormat passed in, compared after
		// rounding.
		assertEquals(format.getWidth(), width(new BaseDocument(textFile, null), 0));
		String words = run("pdftotext", textFile, "-").out;
		assertTrue(words.contains("Hello from text") && words.contains("second line"), words);
	}

	@Test
	void pageBoxesRotationAndLayers() throws Exception {
		PdfDocument doc = new PdfDocument();
		PdfPage page = doc.addPage(400, 400);
		page.setCropBox(new Rectangle2D.Double(10, 20, 300, 200));
		page.setArtBox(new Rectangle2D.Double(30, 40, 100, 100));
		page.setBleedBox(new Rectangle2D.Double(5, 5, 350, 350));
		page.setTrimBox(new Rectangle2D.Double(15, 25, 250, 150));
		PdfPage layered = doc.addPage(200, 200);
		layered.setRotation(90);
		Layer shown = doc.addLayer("Shown", 1);
		Layer hidden = doc.addLayer("Hidden", 1);
		Graphics2D g = layered.createLayerGraphics(shown);
		g.setColor(Color.BLUE);
		g.fillRect(0, 0, 100, 200);
		g.dispose();
		PdfDocument source = new PdfDocument();
		g = source.addPage(200, 200).createGraphics();
		g.setColor(Color.RED);
		g.fillRect(100, 0, 100, 200);
		g.dispose();
		// The copied page has its red half on the right and goes into the layer that is switched
		// off next, so it must not show in the first render.
		layered.drawPageIntoLayer(source.getPage2(0), 0, 0, 1, 1, hidden);
		doc.setLayerState(hidden, 0);
		String file = dir.resolve("boxes.pdf").toString();
		doc.saveToFile(file);

		PdfDocument back = new PdfDocument(file, null);
		PdfPage boxed = back.getPage2(0);
		assertEquals(new Rectangle2D.Double(10, 20, 300, 200), boxed.getCropBox());
		assertEquals(new Rectangle2D.Double(30, 40, 100, 100), boxed.getArtBox());
		assertEquals(new Rectangle2D.Double(5, 5, 350, 350), boxed.getBleedBox());
		assertEquals(new Rectangle2D.Double(15, 25, 250, 150), boxed.getTrimBox());
		BufferedImage cropped = boxed.renderImage();
		// The render takes the crop box's 300 x 200 size, not the 400 x 400 media box.
		assertEquals(300, cropped.getWidth());
		assertEquals(200, cropped.getHeight());
		assertEquals(90, back.getPage2(1).getRotation());
		assertEquals(2, back.getLayerCount());
		BufferedImage image = back.getPage2(1).renderImage();
		// turned a quarter clockwise, the left half drawn is on top; the copied page keeps its place as shown (right half)
		assertClose(Color.BLUE, new Color(image.getRGB(150, 30)), 40);
		assertClose(Color.WHITE, new Color(image.getRGB(170, 180)), 40);
		// Turning the second layer on in the reopened document must bring the red half into the
		// next render of the same page.
		back.getLayer(1).setVisible(true);
		image = back.getPage2(1).renderImage();
		assertClose(Color.RED, new Color(image.getRGB(170, 180)), 40);
		assertClose(Color.WHITE, new Color(image.getRGB(40, 160)), 40);
		assertEquals(0, run("qpdf", "--check", file).exit);

		PdfDocument shifted = new PdfDocument(write("shifted.pdf", "%PDF-1.4\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n"
				+ "2 0 obj<</Type/Pages/Kids[3 0 R]/Count 1>>endobj\n3 0 obj<</Type/Page/Parent 2 0 R/MediaBox[100 100 500 500]>>endobj\n"
				+ "trailer<</Root 1 0 R>>\n%%EOF\n").toString(), null);
		// The media box here starts at 100,100, so the layer graphics must map 0..400 onto the
		// whole box for the fill to reach x 390.
		g = shifted.getPage2(0).createLayerGraphics(shifted.addLayer("Shifted", 1));
		g.setColor(Color.BLUE);
		g.fillRect(0, 0, 400, 400);
		g.dispose();
		assertClose(Color.BLUE, new Color(shifted.getPage2(0).renderImage().getRGB(390, 10)), 40); // the whole box, not 100 to 400
		// a group the default configuration turns OFF stays hidden when Order leaves it out
		String c = "/OC /L1 BDC 1 0 0 rg 0 0 100 100 re f EMC";
		File off = write("off.pdf", ProgramStartsTest.pdf("", "<</Type/Catalog/Pages 2 0 R/OCProperties<</OCGs[5 0 R]/D<</OFF[5 0 R]>>>>>>",
				"<</Type/Pages/Kids[3 0 R]/Count 1>>", "<</Type/Page/Parent 2 0 R/MediaBox[0 0 100 100]/Contents 4 0 R/Resources<</Properties<</L1 5 0 R>>>>>>",
				"<</Length " + c.length() + ">>stream\n" + c + "\nendstream", "<</Type/OCG/Name(L1)>>"));
		// Order is absent from the default configuration; L1 is listed only in OFF, so the red
		// square must not render and the centre stays white.
		assertClose(Color.WHITE, new Color(new PdfDocument(off.getPath(), null).getPage2(0).renderImage().getRGB(50, 50)), 40);
	}

	@Test
	void documentSettingsReadBackAfterSave() throws Exception {
		String raw = "%PDF-1.4\n1 0 obj<</Type/Catalog/Pages 2 0 R/Dests<</Old[4 0 R/Fit]>>"
				+ "/Names<</Dests<</Names[(Chap)[3 0 R/XYZ 0 300 2]]>>>>>>endobj\n"
				+ "2 0 obj<</Type/Pages/Kids[3 0 R 4 0 R]/Count 2>>endobj\n"
				+ "3 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 200 400]>>endobj\n"
				+ "4 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 200 400]>>endobj\ntrailer<</Root 1 0 R>>\n%%EOF\n";
		Path rawFile = dir.resolve("raw.pdf");
		Files.write(rawFile, raw.getBytes(StandardCharsets.US_ASCII));
		String named = dir.resolve("named.pdf").toString();
		// The exit code is not checked here; the document opened next is qpdf's output, not the
		// hand-made file.
		run("qpdf", rawFile.toString(), named); // writes the cross-reference table the hand-made file lacks

		PdfDocument doc = new PdfDocument(named, null);
		doc.addPage(200, 400);
		doc.setPageMode("UseOutlines");
		doc.setPageLayout("TwoColumnLeft");
		// Index 2 is the page added just above, after the two pages of the source file.
		doc.setInitialPage(2);
		doc.setOpenView("150");
		com.solvalio.pdf.DocumentInfo info = doc.getDocumentInfo();
		info.setTitle("Pages title");
		info.setAuthor("An author");
		info.setKeywords("one two");
		info.setCustomProperty("Project", "pages");
		info.setXMPMetadata("<x:xmpmeta xmlns:x='adobe:ns:meta/'/>", "UTF-8");
		for (String name : new String[] { "gone.txt", "kept.txt" })
			assertTrue(doc.embedFile(write(name, name)));
		// The first catalog item is removed, leaving one embedded file, which must read back as
		// kept.txt.
		assertTrue(doc.removeEmbeddedFile((IEmbeddedFile) doc.getCatalogItems().get(0)));
		doc.createOutlines().addChild("Third", 2).addChild("Nested", 1);
		String file = dir.resolve("settings.pdf").toString();
		doc.saveToFile(file);

		PdfDocument back = new PdfDocument(file, null);
		assertEquals("UseOutlines", back.getPageMode());
		assertEquals("TwoColumnLeft", back.getPageLayout());
		assertEquals(2, back.getOpenPageIndex());
		assertEquals("150.0", back.getDestinationFit());
		info = back.getDocumentInfo();
		assertEquals("Pages title|An author|one two|pages", info.getTitle() + "|" + info.getAuthor() + "|"
				+ info.getKeywords() + "|" + info.getCustomProperty("Project"));
		assertEquals("<x:xmpmeta xmlns:x='adobe:ns:meta/'/>", info.getXMPMetadata("UTF-8"));
		assertEquals(1, back.getCatalogItems().size());
		assertEquals("kept.txt", ((IEmbeddedFile) back.getCatalogItems().get(0)).getFileName());
		Bookmark third = (Bookmark) back.getBookmarkRoot().getChildren().get(0);
		Bookmark nested = (Bookmark) third.getChildren().get(0);
		assertEquals("Third 2 Nested 1", third.getTitle() + " " + third.getPageIndex() + " " + nested.getTitle() + " "
				+ nested.getPageIndex());
		Destination old = back.getNamedDestination("Old"), chap = back.getNamedDestination("Chap");
		// Old comes from the catalog's /Dests dictionary and Chap from the /Names tree, so both
		// ways of naming a destination are read back.
		assertEquals(1, old.getPage().getPageIndex());
		assertEquals(0, chap.getPage().getPageIndex());
		// The page is 400 high and /XYZ gives 300 from the bottom, so the top reads back as 400 -
		// 300 = 100, and the zoom as 2.
		assertEquals(100, chap.getTop()); // from the page's top: 400 high, /XYZ 0 300
		assertEquals(2.0, chap.getZoom());
		assertNull(back.getNamedDestination("None"));
		assertEquals(0, run("qpdf", "--check", file).exit);
	}

	@Test
	void exportsRenderedPages() throws Exception {
		PdfDocument doc = new PdfDocument();
		Graphics2D g = doc.addPage(400, 400).createGraphics();
		g.setFont(new Font("Helvetica", Font.BOLD, 60));
		g.drawString("WW", 20, 80);
		g.setColor(Color.RED);
		g.setStroke(new BasicStroke(20));
		g.drawLine(20, 150, 380, 150);
		g.drawImage(filled(Color.BLUE, true), 20, 200, 100, 100, null);
		g.setPaint(new GradientPaint(200, 0, Color.GREEN, 380, 0, Color.YELLOW));
		g.fillRect(200, 200, 180, 100);
		g.dispose();
		doc.addPage(200, 200);
		String file = dir.resolve("export.pdf").toString();
		doc.saveToFile(file);
		doc = new PdfDocument(file, null);
		PdfPage page = doc.getPage2(0);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		page.exportJpeg(out, 72, 0.9f);
		// At 72 dpi one pixel is one point, so the 400-point page exports 400 pixels wide; at 144
		// dpi the TIFF doubles to 800.
		assertDrawn(out, 400);
		out.reset();
		page.exportPng(out, 72);
		assertDrawn(out, 400);
		out.reset();
		page.exportRaster(out, 72);
		assertEquals("GIF", new String(out.toByteArray(), 0, 3, StandardCharsets.US_ASCII));
		assertDrawn(out, 400);
		out.reset();
		page.exportTiff(out, 144, "LZW");
		assertDrawn(out, 800);
		out.reset();
		page.exportTiff(out, 72, "CCITT T.6");
		BufferedImage bw = ImageIO.read(new ByteArrayInputStream(out.toByteArray()));
		// The CCITT G4 export is black and white only; (40, 60) lies in the strokes of the bold
		// WW, so it must come out pure black.
		assertEquals(Color.BLACK, new Color(bw.getRGB(40, 60)));
		out.reset();
		doc.saveAsTiff(out, new TIFFOptions(72, "LZW"));
		assertEquals(2, tiffPages(out));
		out.reset();
		doc.saveAsTiff(out, 72, "Deflate"); // the third argument is the compression, as TIFFOptions takes it
		assertEquals(2, tiffPages(out));

		String locked = dir.resolve("locked.pdf").toString();
		// The file is encrypted with 256-bit AES and extraction is denied, so the user password
		// opens it but exporting raises PDFPermissionException, while the owner password allows
		// the export.
		run("qpdf", "--encrypt", "user", "owner", "256", "--extract=n", "--", file, locked);
		PdfPage lockedPage = new PdfDocument(locked, new PDFPassword("user")).getPage2(0);
		assertThrows(PDFPermissionException.class, () -> lockedPage.exportPng(new ByteArrayOutputStream(), 72));
		new PdfDocument(locked, new PDFPassword("owner")).getPage2(0).exportPng(out, 72);

		// a Flate inline image whose EI ends the content stream
		java.util.zip.Deflater z = new java.util.zip.Deflater();
		z.setInput(new byte[1]);
		z.finish();
		byte[] data = new byte[64];
		// A single zero byte is deflated into the 64-byte buffer, and deflate returns the
		// compressed length; the 1 x 1 gray image of value 0 is scaled by cm over the whole 100 x
		// 100 page, so its centre must render black.
		String c = "100 0 0 100 0 0 cm BI /W 1 /H 1 /CS /G /BPC 8 /F /Fl ID\n" + new String(data, 0, z.deflate(data), StandardCharsets.ISO_8859_1) + "\nEI";
		// The stream carries compressed bytes above 127, so it is written here as ISO-8859-1
		// instead of through write(), whose US-ASCII encoding would replace them.
		Path inline = Files.write(dir.resolve("inline.pdf"), ProgramStartsTest.pdf("", "<</Type/Catalog/Pages 2 0 R>>", "<</Type/Pages/Kids[3 0 R]/Count 1>>",
				"<</Type/Page/Parent 2 0 R/MediaBox[0 0 100 100]/Contents 4 0 R>>", "<</Length " + c.length() + ">>stream\n" + c + "\nendstream")
				.getBytes(StandardCharsets.ISO_8859_1));
		assertClose(Color.BLACK, new Color(new PdfDocument(inline.toString(), null).getPage2(0).renderImage().getRGB(50, 50)), 40);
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
		// Inserting at index 0 puts the 300-wide imported page before the 612-wide one, which the
		// width check on page 0 relies on.
		doc.insertPage(source.getPage2(0), 0);
		assertTrue(doc.embedFile(write("notes.txt", "attached")));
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
		// The attachment's content is the 8 characters of attached.
		assertEquals(8, embedded.getSize());
		assertEquals(0, run("qpdf", "--check", "--password=user", file).exit);
	}

	/**
	 * Checks an exported page of the drawing made in exportsRenderedPages, sampling points given
	 * in 400-point page space and scaled by size / 400; for an 800-pixel export s is 2, so the
	 * text is sampled at (80, 120).
	 */
	private static void assertDrawn(ByteArrayOutputStream out, int size) throws Exception {
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(out.toByteArray()));
		assertEquals(size, image.getWidth());
		double s = size / 400.0;
		assertClose(Color.BLACK, new Color(image.getRGB((int) (40 * s), (int) (60 * s))), 60); // text
		assertClose(Color.RED, new Color(image.getRGB((int) (200 * s), (int) (150 * s))), 60); // path
		assertClose(Color.BLUE, new Color(image.getRGB((int) (45 * s), (int) (250 * s))), 60); // image
		// The 60-pixel image is drawn 100 wide from x 20, so its opaque half covers 20 to 70 and
		// its clear half 70 to 120; 45 falls in blue and 95 in the clear half.
		assertClose(Color.WHITE, new Color(image.getRGB((int) (95 * s), (int) (250 * s))), 60); // its transparent half
		// The gradient runs from green at x 200 to yellow at x 380, so x 205 and x 375 lie next to
		// its two ends.
		assertClose(Color.GREEN, new Color(image.getRGB((int) (205 * s), (int) (250 * s))), 60); // shading ends
		assertClose(Color.YELLOW, new Color(image.getRGB((int) (375 * s), (int) (250 * s))), 60);
		// Nothing was drawn near the lower right corner, so it must stay the white background.
		assertClose(Color.WHITE, new Color(image.getRGB((int) (390 * s), (int) (390 * s))), 60);
	}

	private static int tiffPages(ByteArrayOutputStream out) throws Exception {
		try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(out.toByteArray()))) {
			ImageReader reader = ImageIO.getImageReadersByFormatName("tiff").next();
			reader.setInput(in);
			// Passing true makes the reader scan the whole stream, so the count covers every page
			// written.
			return reader.getNumImages(true);
		}
	}

	/** A 60 x 40 image of the colour; with halfClear, the right half is transparent. */
	private static BufferedImage filled(Color c, boolean halfClear) {
		// An ARGB image starts fully transparent, so the unfilled right half stays clear; an RGB
		// image has no alpha and is filled fully.
		BufferedImage image = new BufferedImage(60, 40, halfClear ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(c);
		g.fillRect(0, 0, halfClear ? 30 : 60, 40);
		g.dispose();
		return image;
	}

	/**
	 * Compares red, green and blue separately within the tolerance, ignoring alpha.
	 */
	private static void assertClose(Color expected, Color actual, int tolerance) {
		assertTrue(Math.abs(expected.getRed() - actual.getRed()) <= tolerance
				&& Math.abs(expected.getGreen() - actual.getGreen()) <= tolerance
				&& Math.abs(expected.getBlue() - actual.getBlue()) <= tolerance, expected + " != " + actual);
	}

	private static int darkPixels(BufferedImage image, int x, int y, int w, int h) {
		int n = 0;
		for (int i = x; i < x + w; i++)
			for (int j = y; j < y + h; j++)
				if ((image.getRGB(i, j) & 0xff) < 100)
					n++;
		return n;
	}

	private File write(String name, String content) throws Exception {
		Path path = dir.resolve(name);
		// Written as US-ASCII, so the hand-made PDFs and text files passed in must stay within
		// ASCII.
		Files.write(path, content.getBytes(StandardCharsets.US_ASCII));
		return path.toFile();
	}

	private static double width(BaseDocument doc, int page) {
		// Media box widths are doubles; rounding lets them compare equal to whole-point sizes such
		// as 300.
		return Math.round(doc.getPage2(page).getMediaBox().getWidth());
	}

	private static final class Result {
		int exit;
		String out;
	}

	private static Result run(String... cmd) throws Exception {
		// stderr is merged into stdout, so the output is read from a single stream.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		Result r = new Result();
		// The output is read to its end before waitFor, so the tool cannot stall on a full pipe;
		// the exit code is only taken afterwards.
		r.out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		r.exit = p.waitFor();
		return r;
	}
}
