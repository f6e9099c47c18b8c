package com.solvalio.pdf.stream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import com.solvalio.pdf.PDFException;

/**
 * Reading, copying and inflating helpers for byte streams.
 */
public class StreamUtils {
	/**
	 * Reads is to its end.
	 */
	public static byte[] readFully(InputStream is) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		copy(is, bos);
		return bos.toByteArray();
	}

	/**
	 * Same as readFully(is).
	 */
	public static byte[] readAll(InputStream is) throws IOException {
		return readFully(is);
	}

	/**
	 * Reads is to its end. When reading fails part way, the bytes read so far are returned;
	 * when it fails before any byte is read, the failure is thrown as a PDFException.
	 */
	public static byte[] readFully(InputStream is, int bufferSize) throws PDFException {
		// bufferSize must be at least 1: a read into an empty buffer returns 0, and the loop below
		// would never end.
		ByteArrayOutputStream bos = new ByteArrayOutputStream(bufferSize);
		byte[] buf = new byte[bufferSize];
		try {
			int n;
			while ((n = is.read(buf)) >= 0)
				bos.write(buf, 0, n);
		} catch (IOException e) {
			// Bytes already read are kept and returned without the error.
			if (bos.size() == 0)
				throw new PDFException("Error decoding stream: " + e.getMessage());
		}
		return bos.toByteArray();
	}

	public static void copy(InputStream is, OutputStream os) throws IOException {
		// Neither stream is closed here; that stays with the caller.
		byte[] buf = new byte[8192];
		int n;
		while ((n = is.read(buf)) >= 0)
			os.write(buf, 0, n);
	}

	/**
	 * Inflates the input already set on inflater; data that ends early gives what was inflated.
	 */
	public static byte[] inflate(Inflater inflater, int bufferSize) throws DataFormatException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream(bufferSize);
		byte[] buf = new byte[bufferSize];
		while (!inflater.finished()) {
			int n = inflater.inflate(buf);
			// inflate returns 0 when the input runs out or a preset dictionary is wanted; without
			// this break, truncated data would spin forever. What was inflated so far is returned.
			if (n == 0 && (inflater.needsInput() || inflater.needsDictionary()))
				break;
			bos.write(buf, 0, n);
		}
		return bos.toByteArray();
	}
}
