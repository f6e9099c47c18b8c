package com.solvalio.print;

import com.solvalio.document.BaseDocument;
import com.solvalio.license.KeyRequester;
import com.solvalio.logging.Log;
import com.solvalio.pdf.IPassword;
import com.solvalio.pdf.IWatermark;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.PDFPermissionException;
import com.solvalio.pdf.PrintListener;
import com.solvalio.pdf.PrintSettings;
import com.solvalio.pdf.source.FilePDFSource;
import com.solvalio.page.PdfPage;

import java.applet.Applet;
import java.awt.Graphics;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.print.DocFlavor;
import javax.print.SimpleDoc;
import javax.print.attribute.DocAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;

/**
 * <b>PdfPrinter</b> is the core class providing printing capabilities. It loads
 * the PDF document from the specified source (file, InputStream, URL) and
 * handles printing using the Java Printing API.
 * 
 */
public class PdfPrinter implements Printable {
	/**
	 * Returned by getVersion. The demo variant adds a suffix and is used while Log reports demo
	 * mode.
	 */
	private static final String VERSION = "jPDFPrint v2014R2";
	private static final String DEMO_VERSION = VERSION + " - Demo Version";

	/**
	 * Every printing, page and security call delegates to this document. Only the constructors
	 * assign it.
	 */
	private BaseDocument document;

	/**
	 * Constructs a PdfPrinter object using a local PDF file
	 *
	 * @param fileName
	 *            Path to a document on local file system.
	 * @param pswd
	 *            IPassword object to be used to decrypt document. For
	 *            password-protected PDF files.
	 * @throws PDFException
	 *             An error occurred while loading the file.
	 */
	public PdfPrinter(String fileName, IPassword pswd) throws PDFException {
		// The local file is opened as a random-access source, unlike printFile, which passes the
		// file name to the document directly.
		FilePDFSource source = new FilePDFSource(fileName);
		document = new BaseDocument(source, pswd);
	}

	/**
	 * Constructs a PdfPrinter object using an InputStream
	 *
	 * @param is
	 *            InputStream containing PDF data.
	 * @param pswd
	 *            IPassword object to be used to decrypt document. For
	 *            password-protected PDF files.
	 * @throws PDFException
	 *             An error occurred while loading the file.
	 */
	public PdfPrinter(InputStream is, IPassword pswd) throws PDFException {
		document = new BaseDocument(is, pswd);
	}

	/**
	 * Constructs a PdfPrinter object using a resource denoted by the specified
	 * URL.
	 *
	 * @param url
	 *            URL pointing to a PDF document.
	 * @param pswd
	 *            IPassword object to be used to decrypt document. For
	 *            password-protected PDF files.
	 * @throws PDFException
	 *             An error occurred while loading the file.
	 */
	public PdfPrinter(URL url, IPassword pswd) throws PDFException {
		document = new BaseDocument(url, pswd);
	}

	/**
	 * Prints a PDF document with specified filename. This is a convenience
	 * method for when the printing job does not have any special requirements.
	 *
	 * @param fileName
	 *            Name of PDF file to print.
	 * @param printSettings
	 *            Print settings defining how the document should be printed.
	 * @param pswd
	 *            IPassword object to be used to decrypt document. For
	 *            password-protected PDF files.
	 * @throws PrinterException
	 *             Thrown if an error occurs during print.
	 * @throws PDFException
	 *             An error occurred while loading the file.
	 * @see PrintSettings
	 */
	public static void printFile(String fileName, PrintSettings printSettings, IPassword pswd) throws PrinterException,
			PDFException {
		// Loads a document just for this one print, without creating a PdfPrinter.
		BaseDocument doc = new BaseDocument(fileName, pswd);
		doc.printWithDialog(printSettings);
	}

	/**
	 * Prints the specified PDF document to a file. This static method is a
	 * convenience for programmers as it loads the PDF document and prints it
	 * to a file.
	 *
	 * @param fileName
	 *            Name of document to print.
	 * @param destFileName
	 *            File name of destination file
	 * @param printSettings
	 *            Print settings defining how the document should be printed.
	 * @param pswd
	 *            IPassword object to be used to decrypt document. For
	 *            password-protected PDF files.
	 * @throws PrinterException
	 *             Thrown if an error occurs during print.
	 * @throws PDFException
	 *             An error occurred while loading the file.
	 */
	public static void printFileTo(String fileName, String destFileName, PrintSettings printSettings, IPassword pswd)
			throws PrinterException, PDFException {
		// Goes through the file constructor, so the file is read via a random-access source.
		PdfPrinter printer = new PdfPrinter(fileName, pswd);
		printer.printToFile(destFileName, printSettings);
	}

	/**
	 * prints the current document
	 * 
	 * @param printSettings
	 *            PrintSettings object with the desired print settings
	 * @throws PDFPermissionException
	 *             the document does not allow printing
	 * @throws PrinterException
	 *             Thrown if an error occurs during print.
	 */
	public void printDocument(PrintSettings printSettings) throws PDFPermissionException, PrinterException {
		document.printWithDialog(printSettings);
	}

	/**
	 * prints the current document to file
	 * 
	 * @param printSettings
	 *            PrintSettings object with the desired print settings
	 * @param fileName
	 *            File name of destination file
	 * @throws PDFPermissionException
	 *             the document does not allow printing
	 * @throws PrinterException
	 *             Thrown if an error occurs during print.
	 */
	public void printToFile(String fileName, PrintSettings printSettings) throws PDFPermissionException,
			PrinterException {
		document.printToNamedPrinter(fileName, printSettings);
	}

	/**
	 * prints the current document to file by using print request attributes. The
	 * print request attribute set allows specification of printing parameters
	 * like the page range and number of copies.
	 * 
	 * @param destFile
	 *            filename of destination file
	 * 
	 * @param printSettings
	 *            print settings defining how the document should be printed
	 * @param printReqAttrSet
	 *            specification of printing parameters like page range and
	 *            number of copies.
	 * @throws PDFPermissionException
	 *             Thrown if the document does not allow printing.
	 * @throws PrinterException
	 *             Thrown if an error occurs during print.
	 */
	public void printToFileWithAttributes(String destFile, PrintSettings printSettings,
			PrintRequestAttributeSet printReqAttrSet) throws PDFPermissionException, PrinterException {
		document.printToNamedPrinter(destFile, printSettings, printReqAttrSet);
	}

	/**
	 * prints the source document without a destination file
	 * 
	 * @param printSettings
	 *            PrintSettings object
	 * @throws PDFPermissionException
	 *             Thrown if the document does not allow printing.
	 * @throws PrinterException
	 *             Thrown if an error occurs during print.
	 */
	public void printDefault(PrintSettings printSettings) throws PDFPermissionException, PrinterException {
		// A null printer name leaves the printer job on the default printer.
		document.printToNamedPrinter(null, printSettings);
	}

	/**
	 * Creates a javax.print.SimpleDoc object out of the PDF source document.
	 *
	 * @param attributes
	 *            Document print settings.
	 * @return SimpleDoc object.
	 * @see SimpleDoc
	 */
	public SimpleDoc createSimpleDoc(DocAttributeSet attributes) {
		// Passes this object as the Printable, so a javax.print service renders pages through
		// print(), which delegates to the document.
		return new SimpleDoc(this, DocFlavor.SERVICE_FORMATTED.PRINTABLE, attributes);
	}

	/**
	 * validates the license key
	 * 
	 * @param key
	 *            the key to be verified
	 * @return true if verified, false otherwise
	 */
	public static boolean validateKey(String key) {
		// The byte value is passed unchanged to Log. validateKeyForApplet and PrintLauncher pass
		// the same value and must stay in step with it.
		return Log.validateKey(key, (byte) 19);
	}

	/**
	 * validates the license key for an applet
	 * 
	 * @param key
	 *            the key to be verified
	 * @param applet
	 *            the applet running the library
	 * @return true if verified, false otherwise
	 */

	public static boolean validateKeyForApplet(String key, Applet applet) {
		return Log.validateAppletKey(key, (byte) 19, applet);
	}

	/**
	 * PDF Printer version information
	 *
	 * @return String representing PDF Printer version
	 */
	public static String getVersion() {
		String version = VERSION;
		if (Log.isDemo()) {
			version = DEMO_VERSION;
		}

		return version;
	}

	/**
	 * prints a single page to the supplied graphics context
	 * 
	 * @param g
	 *            the graphics context supplied by the GUI framework
	 * @param pf
	 *            the pageFormat that describes the page to be printed
	 * @param pi
	 *            the page to be printed
	 * @return PAGE_EXISTS or NO_SUCH_PAGE
	 * @see java.awt.print.Pageable
	 */
	public int print(Graphics g, PageFormat pf, int pi) throws PrinterException {
		// The page index is zero-based, as Printable defines it.
		return document.print(g, pf, pi);
	}

	/**
	 * Returns current print settings.
	 * 
	 * @return current print settings
	 */
	public PrintSettings getPrintSettings() {
		return document.getPrintSettings();
	}

	/**
	 * Returns a Pageable for the given printer job.
	 * 
	 * @param pj
	 *            the printer job
	 * @return Pageable for the document
	 */
	public Pageable getPageable(PrinterJob pj) {
		return document.createPageable(pj);
	}

	/**
	 * Sets specified print settings for the document.
	 * 
	 * @param printSettings
	 *            PrintSettings object to set
	 */
	public void setPrintSettings(PrintSettings printSettings) {
		document.setPrintSettings(printSettings);
	}

	/**
	 * Returns PageFormat object for the page with specified index
	 * 
	 * @param pageIndex
	 *            Index of page
	 * @return PageFormat object for page with specified index
	 * @throws IndexOutOfBoundsException
	 *             thrown if the pageIndex is not valid.
	 */
	public PageFormat getPageFormat(int pageIndex) throws IndexOutOfBoundsException {
		PdfPage page = (PdfPage) document.getPage(pageIndex);
		double width = page.getPageWidth();
		double height = page.getPageHeight();

		// Paper size and imageable area come from the page itself, so each page can differ. The
		// new PageFormat keeps its default portrait orientation.
		Paper paper = new Paper();
		paper.setSize(width, height);
		paper.setImageableArea(0, 0, width, height);

		PageFormat pf = new PageFormat();
		pf.setPaper(paper);
		return pf;
	}

	/**
	 * Returns number of pages contained in the document.
	 *
	 * @return number of pages contained in the document.
	 */
	public int getPageCount() {
		return document.getPageCount();
	}

	/**
	 * returns whether the document allows printing
	 */
	public boolean isPrintAllowed2() {
		// Reads the permissions of the loaded document's security, not any print settings.
		return document.getPermissions().isPrintAllowed();
	}

	/**
	 * closes the underlying document source
	 */
	public void close2() {
		try {
			// A failure to close is swallowed. The stack trace is printed only when Log is in
			// debug mode.
			document.getSource().getContent().close();
		} catch (IOException ex) {
			if (Log.isDebug()) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Sets a watermark. The given watermark is applied while printing
	 * documents.
	 * 
	 * @param watermark
	 *            The watermark to be applied.
	 */
	public void setWatermark(IWatermark watermark) {
		document.setWatermark(watermark);
	}

	/**
	 * Returns the current watermark.
	 * 
	 * @return the current watermark.
	 */
	public IWatermark getWatermark() {
		return document.getWatermark();
	}

	/**
	 * Adds to the document's listeners rather than replacing them, so each call registers another
	 * listener. Use removePrintListener to undo it.
	 */
	public void setPrintListener(PrintListener printListener) {
		document.addPrintListener(printListener);
	}

	public void removePrintListener(PrintListener printListener) {
		document.removePrintListener(printListener);
	}

	/**
	 * <b>PdfPrinter.PrintLauncher</b> is the command line launcher for
	 * jPDFPrint.
	 * 
	 */

	public static class PrintLauncher extends KeyRequester {
		public static void main(String[] args) {
			// Hands the run to KeyRequester with the product version, the same byte value as
			// validateKey, and the names of the key request file and jar.
			new PrintLauncher().run(args, VERSION, (byte) 19, "jPDFPrint.keyreq", "jPDFPrint.jar");
		}
	}

}
