/*
 * Holds file data as a byte array in memory and serves it as a stream source: raw through writeTo,
 * Deflate-compressed through readCompressed, with getLength taken from the array.
 */
package com.solvalio.pdf.annot.ui;

import com.solvalio.pdf.stream.StreamSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;

/**
 * File data held in memory.
 */
public class ByteStreamSource extends StreamSource {
	private byte[] data;

	public ByteStreamSource(byte[] data) {
		this.data = data;
	}

	/**
	 * Reads the stream to its end; the stream is not closed.
	 */
	public ByteStreamSource(InputStream in) throws IOException {
		this.data = in.readAllBytes();
	}

	/**
	 * Compresses the whole array again on every call, since nothing is cached.
	 */
	public byte[] readCompressed() throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DeflaterOutputStream dos = new DeflaterOutputStream(baos);
		dos.write(data);
		// finish writes the remaining compressed data and the trailer without closing the buffer.
		dos.finish();
		return baos.toByteArray();
	}

	public int getLength() {
		return data.length;
	}

	public void writeTo(OutputStream out) throws IOException {
		out.write(data);
		out.flush();
	}
}
