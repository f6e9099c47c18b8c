/*
 * Serves a fixed in-memory byte array as stream data. Once setDecrypter has stored a decryptor
 * with object and generation numbers, getBytes2 returns the decrypted bytes instead of the raw
 * array, while getInputStream always reads the stored bytes.
 */
package com.solvalio.pdf.objects;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.encryption.Decryptor;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class ByteArraySource implements StreamSource {
	private byte data[];
	private int objNum;
	private int genNum;

	private Decryptor cipher;

	public ByteArraySource(byte[] data) {
		this.data = data;
	}

	public byte[] getBytes2(int maxBytes) throws PDFException {
		if (cipher != null) {
			return cipher.decryptBytes(objNum, genNum, data);
		}

		return data;
	}

	public InputStream getInputStream(int start) throws PDFException {
		return new ByteArrayInputStream(data);
	}

	public void setDecrypter(Decryptor cipher, int objNum, int genNum) {
		this.cipher = cipher;
		this.objNum = objNum;
		this.genNum = genNum;
	}
}
