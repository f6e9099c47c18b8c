package com.solvalio.pdf.encryption;

import com.solvalio.pdf.PDFException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface Decryptor {
	/**
	 * Encrypts <code>inBuf</code> for writing, which belongs to the object with object number <code>nObjNum</code> and
	 * generation number <code>nGenNum</code>, and writes the result to <code>os</code>.
	 * 
	 * @param nObjNum
	 *            the object number to which this buffer belongs
	 * @param nGenNum
	 *            the generation number to which this buffer belongs
	 * @param inBuf
	 *            the plain buffer to encrypt
	 * @param os
	 *            the stream the encrypted data is written to
	 */
	public void encryptToStream(int nObjNum, int nGenNum, byte[] inBuf, OutputStream os) throws IOException,
			PDFException;

	/**
	 * Object and generation numbers matter because PDF per-object keys are derived from them.
	 */
	public byte[] transformBytes(int nObjectNum, int nGenNum, byte[] result) throws IOException, PDFException;

	/**
	 * Length of buf once encrypted by encryptToStream, which can differ from its plain length.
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
