/*
 * Prints a generated two-page PDF through PdfPrinter, first with printDefault and then as a Doc
 * sent to the default print service's job. It checks the page images written to the folder named
 * by standin.printer.dir. A copy encrypted to forbid printing must be refused.
 */
package com.solvalio.print;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;

import javax.imageio.ImageIO;
import javax.print.PrintServiceLookup;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.standard.JobName;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.solvalio.cli.ProgramStartsTest;
import com.solvalio.pdf.PDFPassword;
import com.solvalio.pdf.PDFPermissionException;
import com.solvalio.pdf.PrintSettings;

class PdfPrinterTest {

	/** To the default printer, and as a Printable doc sent to a print service; a file that forbids printing is refused. */
	@Test
	void printsToDefaultPrinterAndAsPrintableDoc(@TempDir Path dir) throws Exception {
		// The property is set before any printing, so every job in this test writes its pages
		// under dir/printed.
		System.setProperty("standin.printer.dir", dir.resolve("printed").toString());
		Path in = dir.resolve("in.pdf"), locked = dir.resolve("locked.pdf");
		ProgramStartsTest.writePdf(in);
		PdfPrinter printer = new PdfPrinter(in.toString(), null);
		printer.printDefault(new PrintSettings());
		// Two images: one for each page of the input, one copy each.
		assertEquals(2, dir.resolve("printed").toFile().list().length);

		HashPrintRequestAttributeSet attrs = new HashPrintRequestAttributeSet();
		attrs.add(new JobName("doc", null));
		PrintServiceLookup.lookupDefaultPrintService().createPrintJob().print(printer.createSimpleDoc(null), attrs);
		// The job name doc yields files named doc-j1-c1-pN.png. The mask removes alpha, so page
		// 2's pixel at 200,550 must be pure red.
		BufferedImage second = ImageIO.read(new File(dir.toFile(), "printed/doc-j1-c1-p2.png"));
		assertEquals(0xff0000, second.getRGB(200, 550) & 0xffffff);
		// No third image exists, because printing stops after the document's two pages.
		assertFalse(new File(dir.toFile(), "printed/doc-j1-c1-p3.png").exists());

		// The copy gets both passwords and --print=none, so opening it with the user password
		// gives no right to print.
		new ProcessBuilder("qpdf", "--encrypt", "user", "owner", "256", "--print=none", "--", in.toString(), locked.toString()).start().waitFor();
		PdfPrinter refused = new PdfPrinter(locked.toString(), new PDFPassword("user"));
		assertFalse(refused.isPrintAllowed2());
		assertThrows(PDFPermissionException.class, () -> refused.printDefault(null));
	}
}
