/*
 * Makes skip() on a decrypting stream read and discard decrypted bytes, at most 512 per pass into
 * a buffer made on first use, instead of skipping raw input.
 */
package com.solvalio.pdf.encryption;

import java.io.IOException;
import java.io.InputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

public class DecryptingInputStream extends CipherInputStream {

	private byte[] skipBuffer;
	private static final int chunkSize = 512;

	public DecryptingInputStream(InputStream in, Cipher c) {
		super(in, c);
	}

	public long skip(long n) throws IOException {
		if (skipBuffer == null) {
			skipBuffer = new byte[4096];
		}

		long skipped = 0;
		while (n > 0) {
			int toRead = n > chunkSize ? chunkSize : (int) n;
			int read = super.read(skipBuffer, 0, toRead);
			// A zero or negative read ends the loop, so near end of stream fewer than n bytes are
			// reported skipped.
			if (read <= 0) {
				break;
			}
			skipped += read;
			n -= read;
		}

		return skipped;
	}

}
