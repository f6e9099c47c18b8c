package com.solvalio.page;

import java.awt.Graphics;
import java.awt.geom.Rectangle2D;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

/**
 * The pages of a document as a print job sees them: one page format per
 * page, landscape for pages wider than tall, each printed by the document.
 */
public class PrintablePages implements Pageable {
	private final PrinterJob job;

	private final DocumentView document;

	public PrintablePages(PrinterJob job, DocumentView document) {
		this.job = job;
		this.document = document;
	}

	public int getNumberOfPages() {
		return document.getPageCount();
	}

	public PageFormat getPageFormat(int pageIndex) {
		PageFormat format = job.defaultPage();
		PdfPage page = (PdfPage) document.getPage(pageIndex);
		Rectangle2D crop = page.getCropBox();
		boolean wide = crop.getWidth() > crop.getHeight();
		if (page.getRotation() % 180 != 0) {
			wide = !wide;
		}
		format.setOrientation(wide ? PageFormat.LANDSCAPE : PageFormat.PORTRAIT);
		return format;
	}

	public Printable getPrintable(int pageIndex) {
		return new Printable() {
			public int print(Graphics g, PageFormat format, int index) throws PrinterException {
				return document.print(g, format, index);
			}
		};
	}
}
