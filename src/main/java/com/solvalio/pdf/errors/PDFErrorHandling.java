package com.solvalio.pdf.errors;

import com.solvalio.logging.Log;
import com.solvalio.pdf.PDFException;

import java.awt.print.PrinterException;
import java.util.Vector;

/**
 * Errors met while rendering, collected per thread so that a page can be drawn in full and the
 * caller told afterwards, and the error-handling choices (font substitution, dynamic XFA).
 */
public class PDFErrorHandling {
	/**
	 * Each thread has its own list, so concurrent renderings don't see each other's errors. Errors
	 * stay until clearErrors, even across tasks on a reused thread.
	 */
	private static final ThreadLocal errors = new ThreadLocal() {
		protected Object initialValue() {
			return new Vector();
		}
	};

	private static final boolean useSubstituteFont = true;
	/**
	 * Shared by all threads, unlike the error list.
	 */
	private static boolean throwXFADynamicException = true;

	/** The errors this thread collected since clearErrors, message strings. */
	public static Vector getErrors() {
		return (Vector) errors.get();
	}

	public static void clearErrors() {
		getErrors().clear();
	}

	public static void addError(Throwable t, String message) {
		Log.log(t);
		// The message is joined to the exception's text with nothing between, so it should end
		// with a separator.
		getErrors().add(t == null || t.getMessage() == null ? message : message + t.getMessage());
	}

	/** Throws a PDFException carrying the message when errors were collected. */
	public static void checkForErrors_UsePDFException(String message) throws PDFException {
		if (!getErrors().isEmpty()) {
			// Only the first collected error goes into the exception.
			throw new PDFException(message + " " + getErrors().get(0));
		}
	}

	/** Throws a PrinterException carrying the message when errors were collected. */
	public static void checkForErrors_UsePrinterException(String message) throws PrinterException {
		if (!getErrors().isEmpty()) {
			throw new PrinterException(message + " " + getErrors().get(0));
		}
	}

	/** Whether a font that cannot be loaded is drawn with a stand-in (Helvetica) instead of failing. */
	public static boolean isUseSubstituteFont() {
		return useSubstituteFont;
	}

	public static boolean isThrowXFADynamicException() {
		return throwXFADynamicException;
	}

	public static void setThrowXFADynamicException(boolean value) {
		throwXFADynamicException = value;
	}
}
