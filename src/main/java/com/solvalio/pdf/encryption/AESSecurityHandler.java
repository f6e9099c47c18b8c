package com.solvalio.pdf.encryption;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.PDFSecurityException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-CBC encryption of the standard security handler: AESV2 (128-bit keys made per object from
 * the file key) and AESV3 (the 256-bit file key itself). Encrypted data starts with its 16-byte
 * initialization vector and is padded as PKCS#5.
 */
public class AESSecurityHandler implements Decryptor {
	private static final SecureRandom RANDOM = new SecureRandom();

	private final byte[] fileKey;
	private final boolean mode32;

	/**
	 * @param keyLength the key length in bits
	 * @param mode32 true for AESV3, where the file key is used for every object
	 */
	public AESSecurityHandler(int keyLength, byte[] key, boolean mode32) {
		// Bits to bytes: 128 gives 16. Zero, negative, or longer than the key falls back to the
		// whole key.
		int n = keyLength / 8;
		if (n <= 0 || n > key.length)
			n = key.length;
		fileKey = new byte[n];
		// Copied, so later changes to the caller's array leave this key alone.
		System.arraycopy(key, 0, fileKey, 0, n);
		this.mode32 = mode32;
	}

	private SecretKeySpec key(int objNum, int genNum) {
		// AESV3 uses the file key for every object; AESV2 derives a key from object and
		// generation, with true asking for the AES form.
		return new SecretKeySpec(mode32 ? fileKey : RC4SecurityHandler.objectKey(fileKey, objNum, genNum, true), "AES");
	}

	private Cipher cipher(int mode, int objNum, int genNum, byte[] iv) throws GeneralSecurityException {
		// A new Cipher per call, since each carries its own key, vector and state.
		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
		c.init(mode, key(objNum, genNum), new IvParameterSpec(iv));
		return c;
	}

	/**
	 * Data shorter than one block decrypts to nothing.
	 */
	public byte[] decryptBytes(int nObjNum, int nGenNum, byte[] inBuf) throws PDFException {
		// Fewer than 16 bytes cannot hold the initialization vector.
		if (inBuf.length < 16)
			return new byte[0];
		try {
			byte[] iv = new byte[16];
			System.arraycopy(inBuf, 0, iv, 0, 16);
			// A wrong key, bad padding or a length not a multiple of 16 ends in
			// GeneralSecurityException, reported as PDFSecurityException.
			return cipher(Cipher.DECRYPT_MODE, nObjNum, nGenNum, iv).doFinal(inBuf, 16, inBuf.length - 16);
		} catch (GeneralSecurityException e) {
			throw new PDFSecurityException("Error decrypting AES data", e);
		}
	}

	/**
	 * Encrypts bytes with a fresh initialization vector, which leads the result.
	 */
	public byte[] transformBytes(int nObjectNum, int nGenNum, byte[] bytes) throws PDFException {
		try {
			byte[] iv = new byte[16];
			// A fresh random vector per call, so identical input encrypts differently each time.
			RANDOM.nextBytes(iv);
			byte[] enc = cipher(Cipher.ENCRYPT_MODE, nObjectNum, nGenNum, iv).doFinal(bytes);
			byte[] res = new byte[16 + enc.length];
			System.arraycopy(iv, 0, res, 0, 16);
			System.arraycopy(enc, 0, res, 16, enc.length);
			return res;
		} catch (GeneralSecurityException e) {
			throw new PDFSecurityException("Error encrypting AES data", e);
		}
	}

	/**
	 * Writes buf encrypted; used when a stream is written with encryption.
	 */
	public void encryptToStream(int nObjNum, int nGenNum, byte[] inBuf, OutputStream os) throws IOException, PDFException {
		os.write(transformBytes(nObjNum, nGenNum, inBuf));
	}

	/**
	 * Length of buf once encrypted: the vector plus the padded data.
	 */
	public int getOutputLength(byte[] buf) {
		// PKCS#5 always adds 1–16 bytes: 20 bytes give 16 + 32 = 48; 32 bytes give 16 + 48 = 64, a
		// whole block of padding.
		return 16 + (buf.length / 16 + 1) * 16;
	}

	public String getName() {
		return mode32 ? "AESV3" : "AESV2";
	}

	public InputStream decryptStream(int nObjNum, int nGenNum, InputStream is) throws PDFException {
		try {
			byte[] iv = new byte[16];
			int n = 0;
			while (n < 16) {
				// read may return fewer bytes than asked, so loop until all 16 are in; a stream
				// that ends first yields an empty stream.
				int r = is.read(iv, n, 16 - n);
				if (r < 0)
					return new ByteArrayInputStream(new byte[0]);
				n += r;
			}
			// The rest of the stream is decrypted as it is read.
			return new DecryptingInputStream(is, cipher(Cipher.DECRYPT_MODE, nObjNum, nGenNum, iv));
		} catch (IOException e) {
			throw new PDFException("Error reading encrypted stream", e);
		} catch (GeneralSecurityException e) {
			throw new PDFSecurityException("Error decrypting AES data", e);
		}
	}
}
