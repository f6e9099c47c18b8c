package com.solvalio.pdf.encryption;

import com.solvalio.pdf.filter.DecryptInputStream;
import com.solvalio.pdf.filter.MD5Digest;
import com.solvalio.pdf.filter.RC4Cipher2;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * RC4 encryption of the standard security handler (V1, V2 and the V2 crypt filter). Each object
 * has its own key, made from the file key and the object and generation numbers; encrypting and
 * decrypting are the same operation.
 */
public class RC4SecurityHandler implements Decryptor {
	private final byte[] fileKey;

	/**
	 * @param keyLength the file key length in bits
	 */
	public RC4SecurityHandler(int keyLength, byte[] key) {
		// Bits to bytes: 40 gives 5 and 128 gives 16. A length of zero or one past the key takes
		// the whole key.
		int n = keyLength / 8;
		if (n <= 0 || n > key.length)
			n = key.length;
		fileKey = new byte[n];
		System.arraycopy(key, 0, fileKey, 0, n);
	}

	static byte[] objectKey(byte[] fileKey, int objNum, int genNum, boolean aes) {
		MD5Digest md = new MD5Digest();
		md.update(fileKey);
		// The low three bytes of the object number and the low two of the generation, low byte
		// first.
		md.update(new byte[] { (byte) objNum, (byte) (objNum >> 8), (byte) (objNum >> 16), (byte) genNum, (byte) (genNum >> 8) });
		if (aes)
			md.update(new byte[] { 0x73, 0x41, 0x6C, 0x54 });
		byte[] digest = md.digest();
		// The file key length plus five, at most 16: a 5-byte file key gives a 10-byte object key.
		int len = Math.min(fileKey.length + 5, 16);
		byte[] key = new byte[len];
		System.arraycopy(digest, 0, key, 0, len);
		return key;
	}

	public byte[] decryptBytes(int nObjNum, int nGenNum, byte[] inBuf) {
		byte[] key = objectKey(fileKey, nObjNum, nGenNum, false);
		byte[] out = new byte[inBuf.length];
		// Each call builds a new cipher, so each object's key stream starts from its beginning.
		new RC4Cipher2(key, 0, key.length).decrypt(inBuf, out, inBuf.length);
		return out;
	}

	public byte[] transformBytes(int nObjectNum, int nGenNum, byte[] bytes) {
		return decryptBytes(nObjectNum, nGenNum, bytes);
	}

	public void encryptToStream(int nObjNum, int nGenNum, byte[] inBuf, OutputStream os) throws IOException {
		// RC4 XORs with the same key stream both ways, so encrypting is the decrypt call.
		os.write(decryptBytes(nObjNum, nGenNum, inBuf));
	}

	public int getOutputLength(byte[] buf) {
		return buf.length;
	}

	public String getName() {
		return "RC4";
	}

	public InputStream decryptStream(int nObjNum, int nGenNum, InputStream is) {
		byte[] key = objectKey(fileKey, nObjNum, nGenNum, false);
		return new DecryptInputStream(is, key, key.length);
	}
}
