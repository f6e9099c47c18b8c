package com.solvalio.pdf.document;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.PrintSettings;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.print.PageFormat;

/**
 * A page of a document as the annotation, form and viewer code sees it; page.PdfPage implements
 * it.
 */
public interface PageInfo {
	public int getPageIndex();

	public Rectangle2D getCropBox();

	public void printPage(Graphics2D g, PageFormat pageFormat, PrintSettings printSettings);

	public String getPlainText() throws PDFException;
}
