package com.solvalio.pdfText;

import com.solvalio.document.BaseDocument;
import com.solvalio.page.DocumentView;
import com.solvalio.license.KeyRequester;
import com.solvalio.logging.Log;
import com.solvalio.pdf.DocumentInfo;
import com.solvalio.pdf.IPassword;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.TextSelection;
import com.solvalio.pdf.source.FilePDFSource;

import java.applet.Applet;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.InputStream;
import java.net.URL;
import java.util.Vector;

public class PDFText {
	private BaseDocument document;
	private static final String VERSION = "jPDFText v2014R2";
	private static final String DEMO_VERSION = "jPDFText v2014R2 - Demo Version";

	public PDFText(InputStream in, IPassword pw) throws PDFException {
		document = new BaseDocument(in, pw);

	}

	public PDFText(String filename, IPassword pw) throws PDFException {

		// A file name is opened as a random-access source rather than a stream, so pages can be
		// read on demand.
		FilePDFSource source = new FilePDFSource(filename);
		document = new BaseDocument(source, pw);
	}

	public PDFText(URL url, IPassword pw) throws PDFException {
		document = new BaseDocument(url, pw);
	}

	public DocumentInfo getDocumentInfo() {
		return document.getDocumentInfo();
	}

	/**
	 * This static form reads the document info without building a PDFText instance.
	 */
	public static DocumentInfo getDocumentInfo(InputStream in, IPassword pw) throws PDFException {
		return DocumentView.readDocumentInfo(in, pw);
	}

	public String getFileName() {
		return document.getFile().getName();
	}

	public int getPageCount() {
		return document.getPageCount();
	}

	/**
	 * Extracts the text from the whole document.
	 * 
	 * @return the text that was extracted from the PDF file
	 */
	public String getText() throws PDFException {
		String text = null;
		// A null document makes this method return null instead of throwing.
		if (document != null) {
			text = document.getText();
		}

		return text;
	}

	/**
	 * Extracts the text from a given page of the document.
	 * 
	 * @param page The page to get text from.
	 * @return the text that was extracted from the PDF file
	 */
	public String getText(int page) throws PDFException {
		String text = null;
		// A null document makes this method return null instead of throwing.
		if (document != null) {
			text = document.getPageText(page);
		}

		return text;
	}

	/**
	 * Extracts the text from the specific given rectangular area on the given page. The rectangle specified must be in java graphics
	 * coordinates where the origin is (0,0) at the top-left of the page (that is different from the PDF coordinate space and also rotated).
	 * 
	 * @param pageNumber The page number to get text from.
	 * @param rect The area of the page to get text from.
	 * 
	 * @throws PDFException
	 */
	public String getTextInArea(int pageNumber, Rectangle2D rect) throws PDFException {
		String selText = null;

		// A null selection means no text was found in the area, and the method then returns null
		// rather than an empty string.
		TextSelection textSelection = document.getPage(pageNumber).getTextSelection(rect);
		if (textSelection != null) {
			selText = textSelection.getText();
		}

		return selText;
	}

	/**
	 * Select the text between the two given cursors. Cursors are defined as a Point2D on the page. The points have to be in jPDFViewer page
	 * coordinates, which is in Java graphics coordinates where the origin is (0,0) at the top-left of the page (that is different from the
	 * PDF coordinate space and also rotated).
	 * 
	 * @param pageNumber The page number the text is on.
	 * @param cursor1 point where the selection starts.
	 * @param cursor2 point where the selection ends.
	 * 
	 * @throws PDFException
	 */
	public String getTextWithCursors(int pageNumber, Point2D cursor1, Point2D cursor2) throws PDFException {
		String selText = null;
		
		// As with getTextInArea, a null selection makes this method return null. The two cursors
		// are passed on in the order given.
		TextSelection textSelection = document.getPage(pageNumber).selectTextBetween(cursor1, cursor2);
		if (textSelection != null) {
			selText = textSelection.getText();
		}
		
		return selText;
	}

	public static boolean setAppletKey(String strKey, Applet ap) {
		// This uses the same product code as setKey and KeyInfoText. All three must stay in step
		// for a key to be accepted.
		return Log.validateAppletKey(strKey, (byte) 22, ap);
	}

	public static boolean setKey(String strKey) {
		return Log.validateKey(strKey, (byte) 22);
	}

	public static String getVersion() {
		// The version string depends on the current key state, so it can change after setKey or
		// setAppletKey succeeds.
		if (Log.isDemoVersion())
			return DEMO_VERSION;

		return VERSION;
	}

	public Vector getWords() throws PDFException {
		Vector wordsV = null;
		if (document != null) {
			// The result is null only when there is no document. A document with no pages gives an
			// empty Vector.
			wordsV = new Vector();

			// Pages are walked from 0 to getPageCount() - 1, so this loop passes zero-based page
			// indexes to getWords(int). Each page's words are appended in page order, and the page
			// count is read again on every pass.
			for (int i = 0; i < getPageCount(); i++) {
				wordsV.addAll(getWords(i));
			}
		}
		return wordsV;
	}

	/**
	 * Get the words on a page. <br>
	 * 
	 * 
	 */
	public Vector getWords(int iPageNum) throws PDFException {

		return document.getPageWordStrings(iPageNum);
	}


	/**
	 * Get the lines on a given page along with their Rectangular Boundaries. <br>
	 * NOTE: The rectangle is in the JAVA graphics coordinate system, which is rotated and has origin at top-left corner.
	 * 
	 * 
	 */
	public Vector getLinesWithPositions(int iPageNum) throws PDFException {
		return document.getPageTextPositions(iPageNum);
	}

	/**
	 * Get the words on a given page along with their Rectangular Boundaries. <br>
	 * NOTE: The rectangle is in the JAVA graphics coordinate system, which is rotated and has origin at top-left corner.
	 * 
	 * 
	 */
	public Vector getWordsWithPositions(int iPageNum) throws PDFException {
		return document.getPageWordPositions(iPageNum);
	}
	
	/**
	 * Get the words on a given page along with their Rectangular Boundaries. <br>
	 * NOTE: The rectangle is in the JAVA graphics coordinate system, which is rotated and has origin at top-left corner.
	 * 
	 * 
	 */
	public Vector getWordsWithPositions(int iPageNum, String strWord) throws PDFException {
		return document.getPageTokenPositions(iPageNum, strWord);
	}

	/**
	 * Find the text on a given page.
	 * 
	 * @param iPageNum Page number where text is to be searches.
	 * @param strText String to be searched.
	 * @param bMatchCase If true, match case exactly.
	 * @param bWholeWord If true, match whole word.
	 * @throws PDFException 
	 */
	public Vector findText(int iPageNum, String strText, boolean bMatchCase, boolean bWholeWord) throws PDFException {
		// Searching goes through getPage2 rather than getPage, so lookups here take a
		// different path from the text-selection methods.
		return document.getPage2(iPageNum).searchText(strText, bMatchCase, bWholeWord);
	}
	
	public boolean usePermissionsPassword(String strPassword) throws PDFException {
		return document.hasPermission(strPassword);
	}

	public static class KeyInfoText extends KeyRequester {
		public static void main(String[] args) {
			// The key tool is always given the full VERSION string, even when a demo key is
			// active.
			new KeyInfoText().run(args, VERSION, (byte) 22, "jPDFText.keyreq", "jPDFText.jar"); //$NON-NLS-1$
		}
	}
	
}
