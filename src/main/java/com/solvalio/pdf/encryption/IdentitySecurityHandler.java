/*
 * Implements the Identity crypt filter by passing data through untouched: each encrypt, decrypt
 * and transform method returns or writes its input as given, so output length equals input length.
 */
package com.solvalio.pdf.encryption;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The Identity crypt filter: data passes unchanged.
 */
public class IdentitySecurityHandler implements Decryptor {
	public void encryptToStream(int nObjNum, int nGenNum, byte[] inBuf, OutputStream os) throws IOException {
		os.write(inBuf);
	}

	public byte[] transformBytes(int nObjectNum, int nGenNum, byte[] bytes) {
		// Returns the caller's own array, so changes to the result also change the input.
		return bytes;
	}

	public int getOutputLength(byte[] buf) {
		return buf.length;
	}

	public byte[] decryptBytes(int nObjNum, int nGenNum, byte[] inBuf) {
		return inBuf;
	}

	public String getName() {
		return "Identity";
	}

	public InputStream decryptStream(int nObjNum, int nGenNum, InputStream is) {
		return is;
	}
}
