package com.solvalio.page;

import java.awt.Graphics;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

/**
 * The pages of a document as a print job sees them: the job's default page
 * format for each page (the print settings turn and scale the page onto it),
 * each printed by the document.
 */
public class PrintablePages implements Pageable {
	private final PrinterJob job;

	private final DocumentView document;

	public PrintablePages(PrinterJob job, DocumentView document) {
		this.job = job;
		this.document = document;
	}

	public int getNumberOfPages() {
		// Asked on each call, so the job sees the page count as it is when it asks.
		return document.getPageCount();
	}

	public PageFormat getPageFormat(int pageIndex) {
		// The same format for every page whatever its size. Fitting the page onto it is left to
		// the document's print.
		return job.defaultPage();
	}

	public Printable getPrintable(int pageIndex) {
		return new Printable() {
			// The index comes from the job; it is passed on unchanged.
			public int print(Graphics g, PageFormat format, int index) throws PrinterException {
				return document.print(g, format, index);
			}
		};
	}
}
