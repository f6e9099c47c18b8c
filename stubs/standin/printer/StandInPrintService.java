/*
 * Stand-in for a printer device (not part of the library): a javax.print PrintService named
 * "StandInPrinter" with two media trays. It renders every page it is sent (Pageable or Printable
 * print data) to a PNG file, <job name>-j<job>-c<copy>-p<page>.png, in the folder named by the
 * system property standin.printer.dir or the environment variable STANDIN_PRINTER_DIR (default: the
 * temporary folder's standin-printer), so a run can look at what was printed. <job> is the first
 * job number the name has not used in that folder, so no job overwrites another. A job with a
 * Destination file writes <file>-j<job>-c<copy>-p<page>.png beside that file instead.
 */
package standin.printer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.ServiceUIFactory;
import javax.print.attribute.Attribute;
import javax.print.attribute.AttributeSet;
import javax.print.attribute.HashAttributeSet;
import javax.print.attribute.HashPrintJobAttributeSet;
import javax.print.attribute.HashPrintServiceAttributeSet;
import javax.print.attribute.PrintJobAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.PrintServiceAttribute;
import javax.print.attribute.PrintServiceAttributeSet;
import javax.print.attribute.standard.Copies;
import javax.print.attribute.standard.Destination;
import javax.print.attribute.standard.JobName;
import javax.print.attribute.standard.Media;
import javax.print.attribute.standard.MediaSizeName;
import javax.print.attribute.standard.MediaTray;
import javax.print.attribute.standard.PrinterIsAcceptingJobs;
import javax.print.attribute.standard.PrinterName;
import javax.print.event.PrintJobAttributeListener;
import javax.print.event.PrintJobListener;
import javax.print.event.PrintServiceAttributeListener;

public class StandInPrintService implements PrintService {
	public static final String NAME = "StandInPrinter"; //$NON-NLS-1$
	private static final double DPI = 72;
	private static final DocFlavor[] FLAVORS = { DocFlavor.SERVICE_FORMATTED.PAGEABLE, DocFlavor.SERVICE_FORMATTED.PRINTABLE };
	private static final Media[] MEDIA = { MediaSizeName.NA_LETTER, MediaSizeName.ISO_A4, MediaTray.MAIN, MediaTray.MANUAL };
	private static final Class[] CATEGORIES = { Copies.class, Destination.class, JobName.class, Media.class };
	private static int jobCount;

	public String getName() {
		return NAME;
	}

	/**
	 * @return the folder the pages are written to
	 */
	public static File getOutputFolder() {
		String dir = System.getProperty("standin.printer.dir", System.getenv("STANDIN_PRINTER_DIR")); //$NON-NLS-1$ //$NON-NLS-2$
		return dir != null ? new File(dir) : new File(System.getProperty("java.io.tmpdir"), "standin-printer"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public DocPrintJob createPrintJob() {
		return new Job();
	}

	public PrintServiceAttributeSet getAttributes() {
		PrintServiceAttributeSet set = new HashPrintServiceAttributeSet();
		set.add(new PrinterName(NAME, null));
		set.add(PrinterIsAcceptingJobs.ACCEPTING_JOBS);
		return set;
	}

	public <T extends PrintServiceAttribute> T getAttribute(Class<T> category) {
		return category.cast(getAttributes().get(category));
	}

	public DocFlavor[] getSupportedDocFlavors() {
		return FLAVORS.clone();
	}

	public boolean isDocFlavorSupported(DocFlavor flavor) {
		return Arrays.asList(FLAVORS).contains(flavor);
	}

	public Class<?>[] getSupportedAttributeCategories() {
		return CATEGORIES.clone();
	}

	public boolean isAttributeCategorySupported(Class<? extends Attribute> category) {
		return Arrays.asList(CATEGORIES).contains(category);
	}

	public Object getDefaultAttributeValue(Class<? extends Attribute> category) {
		if (category == Copies.class) {
			return new Copies(1);
		} else if (category == Media.class) {
			return MediaSizeName.NA_LETTER;
		}
		return null;
	}

	public Object getSupportedAttributeValues(Class<? extends Attribute> category, DocFlavor flavor, AttributeSet attributes) {
		if (category == Media.class) {
			return MEDIA.clone();
		} else if (category == Copies.class) {
			return new javax.print.attribute.standard.CopiesSupported(1, 99);
		}
		return null;
	}

	public boolean isAttributeValueSupported(Attribute attrval, DocFlavor flavor, AttributeSet attributes) {
		if (attrval instanceof Media) {
			return Arrays.asList(MEDIA).contains(attrval);
		}
		return isAttributeCategorySupported(attrval.getCategory());
	}

	public AttributeSet getUnsupportedAttributes(DocFlavor flavor, AttributeSet attributes) {
		AttributeSet unsupported = new HashAttributeSet();
		Attribute[] all = attributes == null ? new Attribute[0] : attributes.toArray();
		for (int i = 0; i < all.length; i++) {
			if (!isAttributeValueSupported(all[i], flavor, attributes)) {
				unsupported.add(all[i]);
			}
		}
		return unsupported.isEmpty() ? null : unsupported;
	}

	/**
	 * Listeners are discarded and never called, so no attribute change is ever reported; a
	 * platform print service notifies registered listeners when its state changes.
	 */
	public void addPrintServiceAttributeListener(PrintServiceAttributeListener listener) {
	}

	public void removePrintServiceAttributeListener(PrintServiceAttributeListener listener) {
	}

	public ServiceUIFactory getServiceUIFactory() {
		return null;
	}

	public boolean equals(Object obj) {
		return obj instanceof StandInPrintService;
	}

	public int hashCode() {
		return NAME.hashCode();
	}

	public String toString() {
		return NAME;
	}

	/**
	 * One print job: renders the pages to PNG files.
	 */
	private class Job implements DocPrintJob {
		private PrintJobAttributeSet attributes = new HashPrintJobAttributeSet();

		public PrintService getPrintService() {
			return StandInPrintService.this;
		}

		public PrintJobAttributeSet getAttributes() {
			return attributes;
		}

		public void print(Doc doc, PrintRequestAttributeSet request) throws PrintException {
			Attribute name = request == null ? null : request.get(JobName.class);
			Attribute copies = request == null ? null : request.get(Copies.class);
			String jobName;
			synchronized (StandInPrintService.class) {
				jobName = name != null ? name.toString().replaceAll("[^\\w.-]", "_") : "job" + (++jobCount); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
			int copyCount = copies != null ? ((Copies) copies).getValue() : 1;
			Destination destination = request == null ? null : (Destination) request.get(Destination.class);
			try {
				Object data = doc.getPrintData();
				File folder = getOutputFolder();
				if (destination != null) {
					// Output redirected to a file: its pages are written beside it under its name.
					File file = new File(destination.getURI());
					folder = file.getAbsoluteFile().getParentFile();
					jobName = file.getName();
				}
				int job = 1;
				while (new File(folder, jobName + "-j" + job + "-c1-p1.png").exists()) { //$NON-NLS-1$ //$NON-NLS-2$
					job++;
				}
				jobName += "-j" + job; //$NON-NLS-1$
				folder.mkdirs();
				for (int copy = 1; copy <= copyCount; copy++) {
					if (data instanceof Pageable) {
						printPageable((Pageable) data, folder, jobName, copy);
					} else if (data instanceof Printable) {
						// Printable data always gets a default PageFormat, US letter portrait with
						// one-inch margins, whatever Media or orientation the request names;
						// platform services lay out the page from the requested attributes.
						printPrintable((Printable) data, new PageFormat(), folder, jobName, copy);
					} else {
						throw new PrintException("Unsupported print data: " + doc.getDocFlavor()); //$NON-NLS-1$
					}
				}
			} catch (IOException e) {
				throw new PrintException(e);
			} catch (PrinterException e) {
				throw new PrintException(e);
			}
		}

		private void printPageable(Pageable pageable, File folder, String jobName, int copy) throws IOException, PrinterException {
			int count = pageable.getNumberOfPages();
			// An unknown count ends at the first page that does not exist.
			for (int i = 0; count == Pageable.UNKNOWN_NUMBER_OF_PAGES || i < count; i++) {
				if (!printPage(pageable.getPrintable(i), pageable.getPageFormat(i), i, folder, jobName, copy)) {
					return;
				}
			}
		}

		private void printPrintable(Printable printable, PageFormat format, File folder, String jobName, int copy) throws IOException, PrinterException {
			for (int i = 0; printPage(printable, format, i, folder, jobName, copy); i++) {
			}
		}

		/**
		 * Renders one page at 72 dpi on white; returns false if the page does not exist.
		 */
		private boolean printPage(Printable printable, PageFormat format, int pageIndex, File folder, String jobName, int copy) throws IOException, PrinterException {
			double scale = DPI / 72;
			BufferedImage image = new BufferedImage((int) Math.ceil(format.getWidth() * scale), (int) Math.ceil(format.getHeight() * scale), BufferedImage.TYPE_INT_RGB);
			Graphics2D g = image.createGraphics();
			g.setColor(Color.white);
			g.fillRect(0, 0, image.getWidth(), image.getHeight());
			g.scale(scale, scale);
			g.clip(new Rectangle2D.Double(0, 0, format.getWidth(), format.getHeight()));
			g.setColor(Color.black);
			int result = printable.print(g, format, pageIndex);
			g.dispose();
			if (result != Printable.PAGE_EXISTS) {
				return false;
			}
			ImageIO.write(image, "png", new File(folder, jobName + "-c" + copy + "-p" + (pageIndex + 1) + ".png")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			return true;
		}

		/**
		 * No PrintJobEvent is ever sent, not even job completion; platform print jobs notify
		 * registered listeners as a job progresses.
		 */
		public void addPrintJobListener(PrintJobListener listener) {
		}

		public void removePrintJobListener(PrintJobListener listener) {
		}

		public void addPrintJobAttributeListener(PrintJobAttributeListener listener, PrintJobAttributeSet attributes) {
		}

		public void removePrintJobAttributeListener(PrintJobAttributeListener listener) {
		}
	}
}
