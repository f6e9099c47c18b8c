/*
 * Supplies a stream's bytes starting at an offset, as an InputStream or a byte array, and takes a
 * Decryptor with two int identifiers.
 */
package com.solvalio.pdf.objects;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.encryption.Decryptor;

import java.io.InputStream;

public interface StreamSource {
	InputStream getInputStream(int offset) throws PDFException;

	byte[] getBytes2(int offset) throws PDFException;

	void setDecrypter(Decryptor decrypter, int documentUID, int generation);
}
