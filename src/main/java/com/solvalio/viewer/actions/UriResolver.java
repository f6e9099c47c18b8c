package com.solvalio.viewer.actions;

import com.solvalio.pdf.PDFException;

import java.io.File;
import java.io.IOException;

/**
 * Hands form data that a submit action sends to a mailto URI to the mail
 * program.
 */
public interface UriResolver {
	/**
	 * @param address
	 *            The mail address of the mailto URI
	 * @param file
	 *            The file holding the form data
	 * @param extension
	 *            The extension of the data format, such as ".fdf"
	 */
	void sendMail(String address, File file, String extension) throws IOException, PDFException;
}
