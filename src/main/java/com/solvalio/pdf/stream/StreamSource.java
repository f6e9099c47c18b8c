package com.solvalio.pdf.stream;

import com.solvalio.pdf.PDFException;

import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The data of an attached or embedded file, wherever it is kept: a file, bytes, a PDF stream.
 */
public abstract class StreamSource {
	/**
	 * @return the data compressed with Flate
	 */
	public abstract byte[] readCompressed() throws PDFException, IOException;

	/**
	 * @return the length of the data in bytes
	 */
	public abstract int getLength() throws PDFException, IOException;

	/**
	 * Writes the data to the stream.
	 */
	public abstract void writeTo(OutputStream out) throws IOException;

	/**
	 * @return the MD5 digest of the data, as a file specification's CheckSum holds it
	 */
	public byte[] getChecksum() throws IOException {
		try {
			// Every Java platform must offer MD5, so the catch below turns an unexpected lack into
			// an IOException.
			final MessageDigest md5 = MessageDigest.getInstance("MD5"); //$NON-NLS-1$
			// The data is digested as it is written, so it never has to be held in memory whole.
			writeTo(new OutputStream() {
				public void write(int b) {
					md5.update((byte) b);
				}

				public void write(byte[] b, int off, int len) {
					md5.update(b, off, len);
				}
			});
			// The digest is 16 bytes.
			return md5.digest();
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e.getMessage());
		}
	}
}
