package com.solvalio.pdfImages;

import com.solvalio.document.BaseDocument;
import com.solvalio.document.PdfPage;
import com.solvalio.image.cli.PDFImagesCLI;
import com.solvalio.logging.Log;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.PDFPassword;
import com.solvalio.pdf.TIFFOptions;

import java.awt.image.BufferedImage;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Converts the pages of a PDF document to images: one JPEG or PNG file per page, or one
 * multi-page TIFF file for the document. The main method starts the command line tool.
 */
public class PDFImages {
	/**
	 * Returned by getVersion(); the demo text is appended to it in demo mode.
	 */
	private static final String VERSION = "jPDFImages v2014R2"; //$NON-NLS-1$
	private static final String DEMO_VERSION = VERSION + " - Demo Version"; //$NON-NLS-1$

	private BaseDocument document;

	/**
	 * Loads the PDF file.
	 * 
	 * @param fileName path of the PDF file
	 * @param password password to open the file, may be null
	 * @throws PDFException the file could not be loaded
	 */
	public PDFImages(String fileName, PDFPassword password) throws PDFException {
		document = new BaseDocument(fileName, password);
	}

	public int getPageCount() {
		return document.getPageCount();
	}

	/**
	 * Renders a page to an image of the given size; the page is stretched to fill it.
	 */
	public BufferedImage getPageImage(int pageIndex, int width, int height) {
		return document.getPage2(pageIndex).renderToImage(width, height, false);
	}

	/**
	 * @return the width of the page as displayed (rotation applied), in points
	 */
	public double getDisplayWidth(int pageIndex) {
		PdfPage page = document.getPage2(pageIndex);
		// e.g. a 612 x 792 page rotated by 90 or 270 reports 792 as its width.
		return isQuarterTurn(page) ? page.getPageHeight() : page.getPageWidth();
	}

	/**
	 * @return the height of the page as displayed (rotation applied), in points
	 */
	public double getDisplayHeight(int pageIndex) {
		PdfPage page = document.getPage2(pageIndex);
		return isQuarterTurn(page) ? page.getPageWidth() : page.getPageHeight();
	}

	private static boolean isQuarterTurn(PdfPage page) {
		// abs() treats -90 like 90. 450 also counts as a quarter turn; 180 does not.
		return Math.abs(page.getRotation()) % 180 == 90;
	}

	public void savePageAsJPEG(int pageIndex, String fileName, int dpi, float quality) throws PDFException, IOException {
		// The file is created before the page is rendered, so a failed export leaves it behind.
		// The finally block closes it either way.
		OutputStream os = new FileOutputStream(fileName);
		try {
			document.getPage2(pageIndex).exportJpeg(os, dpi, quality);
		} finally {
			os.close();
		}
	}

	public void savePageAsPNG(int pageIndex, String fileName, int dpi) throws PDFException, IOException {
		// Same order as savePageAsJPEG: the file exists before the export starts.
		OutputStream os = new FileOutputStream(fileName);
		try {
			document.getPage2(pageIndex).exportPng(os, dpi);
		} finally {
			os.close();
		}
	}

	/**
	 * Writes every page to one multi-page TIFF file.
	 */
	public void saveDocumentAsTIFF(String fileName, TIFFOptions options) throws PDFException, IOException {
		// The file exists before the first page is written and is closed even if writing fails.
		OutputStream os = new FileOutputStream(fileName);
		try {
			document.saveAsTiff(os, options);
		} finally {
			os.close();
		}
	}

	/**
	 * @return the product version, marked as a demo version in demo mode
	 */
	public static String getVersion() {
		// Read on every call, so the text follows the current demo state.
		return Log.isDemo() ? DEMO_VERSION : VERSION;
	}

	public static void main(String[] args) {
		PDFImagesCLI.run(args);
	}
}
