package com.solvalio.pdf.encryption;

import com.solvalio.pdf.PDFException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface Decryptor {
	/**
	 * Decrypts <code>inBuf</code>, which belongs to the object with object number <code>nObjNum</code> and
	 * generation number <code>nGenNum</code>, and writes the result to <code>os</code>.
	 * 
	 * @param nObjNum
	 *            the object number to which this buffer belongs
	 * @param nGenNum
	 *            the generation number to which this buffer belongs
	 * @param inBuf
	 *            the encrypted buffer to decrypt
	 * @param os
	 *            the stream the decrypted data is written to
	 */
	public void decryptToStream(int nObjNum, int nGenNum, byte[] inBuf, OutputStream os) throws IOException,
			PDFException;

	/**
	 * Object and generation numbers matter because PDF per-object keys are derived from them.
	 */
	public byte[] transformBytes(int nObjectNum, int nGenNum, byte[] result) throws IOException, PDFException;

	/**
	 * Length of the decrypted output for buf, which can differ from the encrypted length.
	 */
	public int getOutputLength(byte[] buf);

	public byte[] decryptBytes(int nObjNum, int nGenNum, byte[] inBuf) throws PDFException;

	/**
	 * Returns the name of the handler.
	 */
	public String getName();

	/**
	 * Returns a stream that decrypts is lazily for the given object.
	 */
	public InputStream decryptStream(int nObjNum, int nGenNum, InputStream is) throws PDFException;

}
