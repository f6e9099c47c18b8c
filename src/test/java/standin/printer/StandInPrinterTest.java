package standin.printer;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.print.Printable;
import java.awt.print.PrinterJob;
import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.HashPrintServiceAttributeSet;
import javax.print.attribute.standard.Media;
import javax.print.attribute.standard.MediaTray;
import javax.print.attribute.standard.PrinterName;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.standard.Copies;
import javax.print.attribute.standard.Destination;
import javax.print.attribute.standard.JobName;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StandInPrinterTest {

	/** A Printable job sent through PrinterJob reaches the registered stand-in and lands as PNG pages. */
	@Test
	void printableJobIsWrittenAsPages(@TempDir Path dir) throws Exception {
		System.setProperty("standin.printer.dir", dir.toString());
		PrinterJob job = PrinterJob.getPrinterJob();
		PrintService found = null;
		for (PrintService s : PrinterJob.lookupPrintServices()) {
			if (s.getName().equals("StandInPrinter")) {
				found = s;
			}
		}
		assertNotNull(found, "stand-in printer registered");
		job.setPrintService(found);
		job.setPrintable((g, pf, page) -> {
			if (page > 1) {
				return Printable.NO_SUCH_PAGE;
			}
			g.setColor(Color.black);
			g.fillRect(10, 10, 50, 50);
			return Printable.PAGE_EXISTS;
		});
		HashPrintRequestAttributeSet attrs = new HashPrintRequestAttributeSet();
		attrs.add(new JobName("test job", null));
		attrs.add(new Copies(2));
		job.print(attrs);
		for (String name : new String[] { "test_job-c1-p1.png", "test_job-c1-p2.png", "test_job-c2-p2.png" }) {
			BufferedImage img = ImageIO.read(new File(dir.toFile(), name));
			assertNotNull(img, name);
			assertEquals(Color.black.getRGB(), img.getRGB(30, 30));
			assertEquals(Color.white.getRGB(), img.getRGB(100, 100));
		}
		assertFalse(new File(dir.toFile(), "test_job-c1-p3.png").exists());

		// output redirected to a file: the pages go beside it under its name
		File target = new File(dir.toFile(), "sub/out.prn");
		target.getParentFile().mkdirs();
		attrs.add(new Destination(target.toURI()));
		job.print(attrs);
		assertTrue(new File(target.getParentFile(), "out.prn-c2-p2.png").exists());
	}

	/** Found by exact name as PrintCli looks printers up, with media trays to choose from. */
	@Test
	void foundByNameWithTrays() {
		HashPrintServiceAttributeSet byName = new HashPrintServiceAttributeSet(new PrinterName("StandInPrinter", null));
		PrintService[] found = PrintServiceLookup.lookupPrintServices(null, byName);
		assertEquals(1, found.length);
		assertEquals(0, PrintServiceLookup.lookupPrintServices(null, new HashPrintServiceAttributeSet(new PrinterName("NoSuchPrinter", null))).length);
		Media[] media = (Media[]) found[0].getSupportedAttributeValues(Media.class, null, null);
		assertTrue(Arrays.asList(media).contains(MediaTray.MANUAL));
	}
}
