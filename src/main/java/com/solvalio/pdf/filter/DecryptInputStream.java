/*
 * Decrypts the wrapped stream chunk by chunk, in place, with an RC4Cipher2 built from the key and
 * dataLen.
 */
package com.solvalio.pdf.filter;

import java.io.IOException;
import java.io.InputStream;

public class DecryptInputStream extends ChunkedInputStream {

	private byte[] key;
	private int keyLength;
	private RC4Cipher2 cipher;

	public DecryptInputStream(InputStream in, byte[] decryptKey, int dataLen) {
		super(in);

		key = decryptKey;
		keyLength = dataLen;

		cipher = new RC4Cipher2(decryptKey, 0, dataLen);
	}

	protected int fill(byte[] buf) throws IOException {
		int l = in.read(buf);

		if (l > 0) {
			cipher.decrypt(buf, buf, l);
		}
		return l;
	}

	/**
	 * Rebuilds the cipher with the constructor's arguments, so decryption after super.reset()
	 * starts as it did for the first chunk.
	 */
	public synchronized void reset() throws IOException {
		super.reset();
		cipher = new RC4Cipher2(key, 0, keyLength);
	}
}
