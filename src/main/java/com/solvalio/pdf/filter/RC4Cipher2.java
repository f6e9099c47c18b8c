package com.solvalio.pdf.filter;

/**
 * RC4 whose key stream runs on across calls, so data can be processed in pieces.
 */
public class RC4Cipher2 {
	private final int[] state = new int[256];
	private int x;
	private int y;

	public RC4Cipher2(byte[] key, int offset, int length) {
		for (int i = 0; i < 256; i++)
			state[i] = i;
		for (int i = 0, j = 0; i < 256; i++) {
			// Key bytes are masked because Java bytes are signed. The length must be above 0, or
			// the modulo throws.
			j = (j + state[i] + (key[offset + i % length] & 0xff)) & 0xff;
			int t = state[i];
			state[i] = state[j];
			state[j] = t;
		}
	}

	/**
	 * Processes the first length bytes of in into out (which may be in).
	 */
	public void decrypt(byte[] in, byte[] out, int length) {
		// x and y persist between calls, so successive calls continue one key stream.
		for (int i = 0; i < length; i++) {
			x = (x + 1) & 0xff;
			y = (y + state[x]) & 0xff;
			int t = state[x];
			state[x] = state[y];
			state[y] = t;
			out[i] = (byte) (in[i] ^ state[(state[x] + state[y]) & 0xff]);
		}
	}

	public void crypt(byte[] in, byte[] out) {
		decrypt(in, out, Math.min(in.length, out.length));
	}
}
