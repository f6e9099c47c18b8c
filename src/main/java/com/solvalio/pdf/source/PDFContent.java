package com.solvalio.pdf.source;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Random access to the bytes of a PDF file, held in memory or read from a file.
 */
public abstract class PDFContent {
	/**
	 * Reads up to len bytes from pos; returns the count read, or -1 at the end.
	 */
	public abstract int read(long pos, byte[] b, int off, int len) throws IOException;

	public abstract long length() throws IOException;

	/**
	 * Overwrites bytes in place, as when a signature is filled in after writing.
	 */
	public abstract void setBytes(byte[] b, long pos) throws IOException;

	/**
	 * Returns the byte at pos, or -1 past the end.
	 */
	public int read(long pos) throws IOException {
		byte[] one = new byte[1];
		return read(pos, one, 0, 1) <= 0 ? -1 : one[0] & 0xff;
	}

	public void close() throws IOException {
	}

	/**
	 * Content held in a byte array.
	 */
	public static class Bytes extends PDFContent {
		private byte[] data;
		private int size;

		public Bytes(byte[] data, int size) {
			this.data = data;
			this.size = size;
		}

		public int read(long pos) {
			return pos < 0 || pos >= size ? -1 : data[(int) pos] & 0xff;
		}

		public int read(long pos, byte[] b, int off, int len) {
			if (pos >= size)
				return -1;
			int n = (int) Math.min(len, size - pos);
			System.arraycopy(data, (int) pos, b, off, n);
			return n;
		}

		public long length() {
			return size;
		}

		public void setBytes(byte[] b, long pos) {
			System.arraycopy(b, 0, data, (int) pos, b.length);
		}
	}

	/**
	 * Content read from a file through a small window buffer.
	 */
	public static class File extends PDFContent {
		private RandomAccessFile raf;
		private byte[] window = new byte[8192];
		private long windowPos = -1;
		private int windowLen;

		public File(java.io.File file, String mode) throws IOException {
			raf = new RandomAccessFile(file, mode);
		}

		public synchronized int read(long pos) throws IOException {
			if (windowPos < 0 || pos < windowPos || pos >= windowPos + windowLen) {
				if (pos < 0 || pos >= raf.length())
					return -1;
				raf.seek(pos);
				windowLen = Math.max(0, raf.read(window));
				windowPos = pos;
			}
			return window[(int) (pos - windowPos)] & 0xff;
		}

		public synchronized int read(long pos, byte[] b, int off, int len) throws IOException {
			raf.seek(pos);
			int total = 0;
			while (total < len) {
				int n = raf.read(b, off + total, len - total);
				if (n < 0)
					break;
				total += n;
			}
			return total == 0 && len > 0 ? -1 : total;
		}

		public long length() throws IOException {
			return raf.length();
		}

		public synchronized void setBytes(byte[] b, long pos) throws IOException {
			windowPos = -1;
			raf.seek(pos);
			raf.write(b);
		}

		public void close() throws IOException {
			raf.close();
		}
	}
}
