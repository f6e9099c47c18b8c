package com.solvalio.pdf;

import java.io.File;
import java.io.IOException;

/**
 * A file embedded in a document (attachment).
 */
public interface IEmbeddedFile {
	/**
	 * @return the file's name as stored in the document
	 */
	public String getFileName();

	/**
	 * @return the size of the file's data in bytes
	 */
	public int getSize() throws IOException, PDFException;

	/**
	 * Writes the file's data to the given file.
	 */
	public void saveFile(File file) throws IOException, PDFException;
}
