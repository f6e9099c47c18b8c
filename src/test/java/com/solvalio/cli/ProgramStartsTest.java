/*
 * Starts each command-line main in a child JVM, with the temporary folder as its working
 * directory, feeds it PDFs written here, and checks the exit codes, the console text and the
 * images, PDFs or print pages it writes. run skips a test through an assumption when its main
 * class cannot be loaded. The pdf helpers write files with correct cross-reference offsets. The
 * external qpdf tool encrypts inputs and reports on the encryption of outputs. Print pages land as
 * PNG files under printed, where blueBox measures them.
 */
package com.solvalio.cli;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The image, print and secure command lines run from their starts in a separate JVM, as a user
 * runs them, on a two-page PDF made here (a blue square on page 1, a red one on page 2). They need
 * the document classes: until those are in the build these tests are skipped.
 */
public class ProgramStartsTest {
	/**
	 * A fresh folder for each test. It is both the child's working directory and the place for its
	 * outputs.
	 */
	@TempDir
	Path dir;

	/**
	 * Class.forName also initialises the class, which can throw errors as well as exceptions, so
	 * any Throwable counts as not built.
	 */
	static boolean built(String className) {
		try {
			Class.forName(className);
			return true;
		} catch (Throwable t) {
			return false;
		}
	}

	/** Runs the class's main; returns the exit code followed by the output. */
	String[] run(String mainClass, String... args) throws Exception {
		// An assumption, not an assertion: a missing class skips the test instead of failing it.
		assumeTrue(built(mainClass), mainClass + " is not built yet");
		// The child runs on the same Java and class path as the tests. It is headless, and
		// standin.printer.dir sends its print pages to dir/printed.
		List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
				"-Dstandin.printer.dir=" + dir.resolve("printed"), "-cp", System.getProperty("java.class.path"), mainClass));
		cmd.addAll(Arrays.asList(args));
		// Relative names such as in.pdf and out resolve against dir. Standard error is merged into
		// the output, so r[1] holds both.
		Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
		// Closing standard input gives the child an immediate end of input.
		p.getOutputStream().close();
		// Reads all output before waitFor, so a child that fills the pipe cannot block while the
		// test waits for it to exit.
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		return new String[] { Integer.toString(p.waitFor()), out };
	}

	Path pdf(String name) throws Exception {
		Path file = dir.resolve(name);
		writePdf(file);
		return file;
	}

	/** Writes a two-page letter-size PDF with one filled square per page (blue, then red). */
	public static void writePdf(Path file) throws Exception {
		// Both pages are 612 x 792 with a 200 x 200 square from 100 to 300 on each axis, so point
		// (200, 200) falls inside each square.
		writePdf(file, "0 0 612 792", "0 0 1 rg 100 100 200 200 re f", "0 0 612 792", "1 0 0 rg 100 100 200 200 re f");
	}

	/** Writes a two-page PDF: media box and content of page 1, then of page 2. */
	static void writePdf(Path file, String box1, String content1, String box2, String content2) throws Exception {
		String[] contents = { content1, content2 };
		List<String> objs = new ArrayList<>(Arrays.asList("<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R 4 0 R] /Count 2 >>",
				"<< /Type /Page /Parent 2 0 R /MediaBox [" + box1 + "] /Contents 5 0 R >>",
				"<< /Type /Page /Parent 2 0 R /MediaBox [" + box2 + "] /Contents 6 0 R >>"));
		// Length is the character count, and that equals the byte count because the content is
		// ASCII written as ISO-8859-1.
		for (String c : contents)
			objs.add("<< /Length " + c.length() + " >>\nstream\n" + c + "\nendstream");
		Files.write(file, pdf("", objs.toArray(new String[0])).getBytes(StandardCharsets.ISO_8859_1));
	}

	/** A PDF file of the objects, numbered from 1, with its cross-reference table; object 1 is the catalog, more goes into the trailer. */
	public static String pdf(String more, String... objs) {
		// Offsets are taken from sb.length(), which is correct only while every character is one
		// byte. The header is 9 characters, so object 1 starts at offset 9.
		StringBuilder sb = new StringBuilder("%PDF-1.4\n");
		// Each entry, the free entry 0 included, is exactly 20 bytes, as the fixed-width format
		// gives. The count is objs.length + 1 because object 0 is included.
		StringBuilder xref = new StringBuilder("xref\n0 " + (objs.length + 1) + "\n0000000000 65535 f \n");
		for (int i = 0; i < objs.length; i++) {
			xref.append(String.format("%010d 00000 n \n", sb.length()));
			sb.append(i + 1).append(" 0 obj\n").append(objs[i]).append("\nendobj\n");
		}
		// startxref must point at the xref keyword, which begins right after the last object.
		int start = sb.length();
		// Size counts object 0 as well, so the six objects of writePdf give a Size of 7. The more
		// argument is placed inside the trailer dictionary.
		sb.append(xref).append("trailer\n<< /Size ").append(objs.length + 1).append(" /Root 1 0 R").append(more).append(" >>\nstartxref\n").append(start).append("\n%%EOF\n");
		return sb.toString();
	}

	static String qpdf(String... args) throws Exception {
		List<String> cmd = new ArrayList<>(Arrays.asList("qpdf"));
		cmd.addAll(Arrays.asList(args));
		// The exit status is not checked. Callers look at the returned text or at the file that
		// qpdf writes.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		p.waitFor();
		return out;
	}

	/** @return the bounds x0, y0, x1, y1 of the blue pixels in a printed page */
	List<Integer> blueBox(String page) throws Exception {
		BufferedImage img = ImageIO.read(dir.resolve("printed").resolve(page).toFile());
		// The bounds start inverted, so a page with no blue returns width, height, -1, -1.
		int x0 = img.getWidth(), y0 = img.getHeight(), x1 = -1, y1 = -1;
		for (int y = 0; y < img.getHeight(); y++)
			for (int x = 0; x < img.getWidth(); x++)
				if ((img.getRGB(x, y) & 0xffffff) == 0x0000ff) {
					x0 = Math.min(x0, x);
					y0 = Math.min(y0, y);
					x1 = Math.max(x1, x);
					y1 = Math.max(y1, y);
				}
		return Arrays.asList(x0, y0, x1, y1);
	}

	static void assertColourAt(File png, int x, int y, int rgb) throws Exception {
		BufferedImage img = ImageIO.read(png);
		assertNotNull(img, png.toString());
		// Drops the alpha byte so that only RGB is compared.
		assertEquals(rgb, img.getRGB(x, y) & 0xffffff, png + " at " + x + "," + y);
	}

	@Test
	void imagesToPngJpegTiff() throws Exception {
		String cls = "com.solvalio.pdfImages.PDFImages";
		String[] r = run(cls, "-format", "png");
		// With no input file, the program prints its usage text.
		assertTrue(r[1].contains("Usage"), r[1]);
		assertTrue(run(cls, "-status", "-key", "KEY")[1].contains("Demo"));

		pdf("in.pdf");
		r = run(cls, "-format", "png", "-dpi", "72", "-dir", "out", "-overwrite", "-silent", "in.pdf");
		assertEquals("0", r[0], r[1]);
		// At 72 dpi a page is 612 x 792 pixels with y flipped, so PDF point (200, 200) lands at
		// pixel (200, 792 - 200 = 592), inside the square.
		assertColourAt(dir.resolve("out/in_0.png").toFile(), 200, 592, 0x0000ff);
		assertColourAt(dir.resolve("out/in_1.png").toFile(), 200, 592, 0xff0000);

		r = run(cls, "-format", "jpeg", "-width", "306", "-dir", "out", "-overwrite", "-silent", "in.pdf");
		assertEquals("0", r[0], r[1]);
		BufferedImage jpg = ImageIO.read(dir.resolve("out/in_0.jpg").toFile());
		// -width 306 halves the 612-point page, so the height becomes 792 / 2 = 396.
		assertEquals(306, jpg.getWidth());
		assertEquals(396, jpg.getHeight());
		// fitted in 306 x 500 at the page's aspect ratio, at a lower quality, under its own name
		r = run(cls, "-format", "jpeg", "-maxwidth", "306", "-maxheight", "500", "-jpegqual", "0.1", "-outputfile", "low", "-key", "KEY", "-dir", "out",
				"-silent", "in.pdf");
		assertEquals("0", r[0], r[1]);
		jpg = ImageIO.read(dir.resolve("out/low_0.jpg").toFile());
		// The fit scale is min(306 / 612 = 0.5, 500 / 792 ≈ 0.63) = 0.5, which gives 306 x 396
		// again. The file is smaller than in_0.jpg only because of the lower quality.
		assertEquals(Arrays.asList(306, 396), Arrays.asList(jpg.getWidth(), jpg.getHeight()));
		assertTrue(Files.size(dir.resolve("out/low_0.jpg")) < Files.size(dir.resolve("out/in_0.jpg")));

		qpdf("--encrypt", "user", "owner", "256", "--", dir.resolve("in.pdf").toString(), dir.resolve("enc.pdf").toString());
		r = run(cls, "-format", "tiff", "-tiffcomp", "lzw", "-pwd", "user", "-dir", "out", "-overwrite", "-silent", "enc.pdf");
		assertEquals("0", r[0], r[1]);
		// The TIFF output is one multi-page file named after the input, not one file per page.
		try (ImageInputStream in = ImageIO.createImageInputStream(dir.resolve("out/enc.tiff").toFile())) {
			ImageReader reader = ImageIO.getImageReaders(in).next();
			reader.setInput(in);
			assertEquals(2, reader.getNumImages(true));
		}

		Files.write(dir.resolve("bad.pdf"), "not a pdf".getBytes(StandardCharsets.ISO_8859_1));
		r = run(cls, "-format", "png", "-switch", "-dir", "out", "bad.pdf");
		// An unreadable PDF run with -switch must exit with code 254.
		assertEquals("254", r[0], r[1]);
	}

	@Test
	void printToStandInPrinter() throws Exception {
		String cls = "com.solvalio.printcli.PrintCli";
		assertTrue(run(cls, "-listprinters")[1].contains("StandInPrinter"));
		assertTrue(run(cls, "-listtrays", "-printer", "StandInPrinter")[1].toLowerCase().contains("manual"));

		pdf("a.pdf");
		pdf("b.pdf");
		String[] r = run(cls, "-printer", "StandInPrinter", "-copies", "2", "-jobname", "report", "-silent", "a.pdf", "b.pdf");
		assertEquals("0", r[0], r[1]);
		File printed = dir.resolve("printed").toFile();
		// Files are named from the job name with j, c and p numbers. Two input files with two
		// copies each are checked through these four names.
		for (String page : new String[] { "report-j1-c1-p1.png", "report-j1-c2-p2.png", "report-j2-c1-p1.png", "report-j2-c2-p2.png" }) {
			assertTrue(new File(printed, page).exists(), page + " in " + Arrays.toString(printed.list()));
		}
		BufferedImage first = ImageIO.read(new File(printed, "report-j1-c1-p1.png"));
		int blue = 0;
		for (int y = 0; y < first.getHeight(); y++)
			for (int x = 0; x < first.getWidth(); x++)
				if ((first.getRGB(x, y) & 0xffffff) == 0x0000ff)
					blue++;
		// The 200 x 200 square gives far more than 1000 pure-blue pixels, so the page was drawn
		// and not just created.
		assertTrue(blue > 1000, "blue pixels: " + blue);

		r = run(cls, "-outfile", "job.prn", "-silent", "a.pdf");
		assertEquals("0", r[0], r[1]);
		// With -outfile, pages are named after the given file in the working directory, not under
		// printed.
		assertTrue(dir.resolve("job.prn-j1-c1-p2.png").toFile().exists(), r[1]);

		r = run(cls, "-printer", "NoSuchPrinter", "-silent", "a.pdf");
		// An unknown printer makes the program exit with code 255 and name the printer in its
		// output.
		assertEquals("255", r[0], r[1]);
		assertTrue(r[1].contains("NoSuchPrinter"), r[1]);
		assertTrue(run(cls, "-printer", "StandInPrinter", "-tray", "bogus", "a.pdf")[1].contains("Did not find media tray: bogus"));
		assertTrue(run(cls, "-status", "-key", "KEY")[1].contains("Demo"));
		Files.write(dir.resolve("bad.pdf"), "not a pdf".getBytes(StandardCharsets.ISO_8859_1));
		assertEquals("254", run(cls, "-switch", "-silent", "bad.pdf")[0]);

		// A small square page and a wide page, filled blue, on letter paper with 72 pt margins.
		writePdf(dir.resolve("sizes.pdf"), "0 0 200 200", "0 0 1 rg 0 0 200 200 re f", "0 0 792 300", "0 0 1 rg 0 0 792 300 re f");
		qpdf("--encrypt", "user", "owner", "256", "--", dir.resolve("sizes.pdf").toString(), dir.resolve("enc.pdf").toString());
		r = run(cls, "-printer", "StandInPrinter", "-tray", "manual", "-pwd", "user", "-jobname", "fit", "-silent", "enc.pdf");
		assertEquals("0", r[0], r[1]);
		// Centred on 612 x 792 paper at one pixel per point: x from (612 - 200) / 2 = 206 to 405,
		// y from (792 - 200) / 2 = 296 to 495.
		assertEquals(Arrays.asList(206, 296, 405, 495), blueBox("fit-j1-c1-p1.png")); // centred
		List<Integer> turned = blueBox("fit-j1-c1-p2.png"); // turned and shrunk into the margins
		// Inside 72-point margins the area is 468 x 648. Turned, the page is 300 x 792 and scales
		// by min(468 / 300, 648 / 792) ≈ 0.818 to a height of 648, so y runs from 72 to 719.
		assertEquals(Arrays.asList(72, 719), Arrays.asList(turned.get(1), turned.get(3)));
		r = run(cls, "-printer", "StandInPrinter", "-center", "f", "-autorotate", "f", "-expand", "t", "-shrink", "f", "-jobname", "raw", "-silent", "sizes.pdf");
		assertEquals("0", r[0], r[1]);
		// With expand and no centring, the 200-point page scales by min(468, 648) / 200 = 2.34 to
		// 468, so it spans 72 to 539 from the top-left margin.
		assertEquals(Arrays.asList(72, 72, 539, 539), blueBox("raw-j1-c1-p1.png")); // expanded into the margins
		// With no shrink or turn the page keeps its size: x from 72 would reach 863 but stops at
		// pixel 611, and its 300-point height gives y from 72 to 371.
		assertEquals(Arrays.asList(72, 72, 611, 371), blueBox("raw-j1-c1-p2.png")); // as it is, from the margin, cut at the paper's edge
		assertEquals("0", run(cls, "-printer", "StandInPrinter", "-expand", "t", "-jobname", "both", "-silent", "a.pdf")[0]);
		// The letter page is shrunk by 468 / 612 ≈ 0.765 and centred: x = 72 + 100·0.765 ≈ 149 to
		// 300, y = 93 + 492·0.765 ≈ 470 to 621.
		assertEquals(Arrays.asList(149, 470, 300, 621), blueBox("both-j1-c1-p1.png")); // shrunk into the margins, and expand keeps it so
	}

	@Test
	void secureThenClear() throws Exception {
		String cls = "com.solvalio.secure2.SecureCli";
		assertTrue(run(cls, "-status", "-key", "KEY")[1].contains("Demo"));
		pdf("in.pdf");
		String[] r = run(cls, "-setopenpwd", "user", "-setpermpwd", "owner", "-ap", "-dir", "out", "-overwrite", "-silent", "in.pdf");
		assertEquals("0", r[0], r[1]);
		// qpdf opens the output with the user password and describes its permissions and cipher.
		String shown = qpdf("--show-encryption", "--password=user", dir.resolve("out/in.pdf").toString());
		assertTrue(shown.contains("Supplied password is user password"), shown);
		assertTrue(shown.contains("print low resolution: allowed"), shown);
		assertTrue(shown.contains("modify anything: not allowed"), shown);
		assertTrue(shown.contains("AESv2"), shown);

		// secured again with the current passwords, all permissions, under another name
		r = run(cls, "-curropenpwd", "user", "-currpermpwd", "owner", "-setopenpwd", "u2", "-all", "-outputfilename", "re.pdf", "-key", "KEY", "-dir",
				"out", "-silent", "out/in.pdf");
		assertEquals("0", r[0], r[1]);
		shown = qpdf("--show-encryption", "--password=u2", dir.resolve("out/re.pdf").toString());
		assertTrue(shown.contains("Supplied password is user password") && shown.contains("modify anything: allowed"), shown);
		// With -switch, a wrong current open password gives exit code 254.
		assertEquals("254", run(cls, "-curropenpwd", "wrong", "-setopenpwd", "x", "-switch", "-dir", "out", "-overwrite", "out/in.pdf")[0]);

		r = run(cls, "-security", "clear", "-curropenpwd", "user", "-currpermpwd", "wrong", "-dir", "clear", "-overwrite", "out/in.pdf");
		assertTrue(r[1].contains("Invalid permissions password"), r[1]);
		// A wrong permissions password is reported, and no cleared file is written.
		assertFalse(dir.resolve("clear/in.pdf").toFile().exists());

		r = run(cls, "-security", "clear", "-curropenpwd", "user", "-currpermpwd", "owner", "-dir", "clear", "-overwrite", "-silent", "out/in.pdf");
		assertEquals("0", r[0], r[1]);
		assertTrue(qpdf("--show-encryption", dir.resolve("clear/in.pdf").toString()).contains("File is not encrypted"));
	}

	@Test
	void keyRequestTools() throws Exception {
		String[][] tools = { { "com.solvalio.print.PdfPrinter$PrintLauncher", "jPDFPrint.keyreq", "19" },
				{ "com.solvalio.secure.SecuredDocument$SecureKeyRequester", "jPDFSecure.keyreq", "20" },
				{ "com.solvalio.document.BaseDocument$KeyRequestTool", "jPDFProcess.keyreq", "18" },
				{ "com.solvalio.forms.FormDocument$FormKeyRequester", "jPDFFields.keyreq", "21" },
				{ "com.solvalio.pdfText.PDFText$KeyInfoText", "jPDFText.keyreq", "22" },
				{ "com.solvalio.viewer.PdfViewer$KeyRequestTool", "jPDFViewer.keyreq", "23" } };
		for (String[] tool : tools) {
			// Each tool is given the folder and writes its request file there. The request text
			// must carry the product code listed for that tool.
			String[] r = run(tool[0], dir.toString());
			assertEquals("0", r[0], r[1]);
			String request = new String(Files.readAllBytes(dir.resolve(tool[1])), StandardCharsets.UTF_8);
			assertTrue(request.contains("Product code: " + tool[2]), request);
		}
		// The help text names the nested class in the form java is given, with the $ separator.
		assertTrue(run(tools[2][0], "-help")[1].contains(" " + tools[2][0] + " [folder]")); // the name java starts
		// every product's key call refuses a key; all stay in demo mode
		String key = "ABCD-EFGH-1234-5678";
		assertFalse(com.solvalio.document.BaseDocument.checkLicenseKey(key));
		assertFalse(com.solvalio.print.PdfPrinter.validateKey(key));
		assertFalse(com.solvalio.forms.FormDocument.isLicensed(key));
		assertFalse(com.solvalio.pdfText.PDFText.setKey(key));
		assertFalse(com.solvalio.viewer.PdfViewer.setKey(key));
		com.solvalio.secure.SecuredDocument.registerLicense(key);
		// registerLicense returns nothing, so only the demo flag is checked after it.
		assertTrue(com.solvalio.logging.Log.isDemo());
	}
}
