package com.solvalio.pdf.filter;

import java.io.IOException;
import java.io.InputStream;

/**
 * Base for streams that produce output in chunks through fill() and serve reads out of the buffer.
 */
public abstract class ChunkedInputStream extends InputStream {
	/**
	 * The input stream that we're reading from
	 */
	protected InputStream in;
	
	/**
	 * The buffer of bytes that we read in
	 */
	protected byte buffer[];

	/**
	 * The number of valid bytes currently in the buffer
	 */
	protected int count;
	
	/**
	 * The current read position in the buffer 
	 */
	protected int pos;
	
	protected static final int EOF = -1;

	/**
	 * Create a ChunkedInputStream with the specified buffer size, and saves
	 * its argument, the input stream in for later use.
	 */
	protected ChunkedInputStream(InputStream in, int size) {
		this.buffer = new byte[size];
		this.pos = 0;
		this.count = 0;
		this.in = in;
	}

	/**
	 * Create a ChunkedInputStream and saves its argument, the input stream in
	 * for later use. An internal buffer array of length 512 is created.
	 */
	protected ChunkedInputStream(InputStream in) {
		this(in, 512);
	}

	/**
	 * The implementing subclass should read data from the input into the
	 * provided buffer (usually its local buffer) and return the number of bytes
	 * read
	 */
	protected abstract int fill(byte[] target) throws IOException;
	
	/**
	 * Read the next byte from the stream. If the internal buffer is exhausted, the
	 * fill() method of the subclass will be called to refill it.
	 * 
	 * @return the next byte of data, or EOF if the end of the stream is reached.
	 */
	public int read() throws IOException {
		// When fill() returns 0 or -1 at the end, the pos < count test fails and EOF is returned.
		if(pos >= this.count) {
			this.count = fill(this.buffer);
			this.pos = 0;
		}
		if(pos < this.count) {
			return(this.buffer[this.pos++] & 0xFF);
		}
		else {
			return(EOF);
		}
	}

	/**
	 * Read characters into a portion of an array. This method will block until
	 * some input is available, an I/O error occurs, or the end of the stream is
	 * reached.
	 * 
	 * @return the number of bytes read, or -1 if the end of the stream has been
	 *         reached
	 */
	public int read(byte b[], int off, int len) throws IOException {
		// Copies the buffered bytes first, then calls fill() until len is met. A non-positive fill
		// ends the read with what was gathered, or -1 if nothing was, so this call can block for
		// several chunks.
		int total = 0;
		int offset = off;

		//Grab all of the currently buffered data that fits into the target buffer
		if(this.pos < this.count) {
			int available = Math.min(len, this.count - this.pos);
			System.arraycopy(this.buffer, this.pos, b, offset, available);
			offset += available;
			total = available;
			len -= available;
			this.pos += available;
		}

		//Now refill the buffer until we've gotten all the data wanted
		while(len > 0) {
			this.count = fill(this.buffer);
			this.pos = 0;

			if(this.count > 0) {
				int actual = Math.min(len, this.count);
				System.arraycopy(this.buffer, 0, b, offset, actual);
				offset += actual;
				len -= actual;
				total += actual;
				// pos marks how much of the new chunk was used; the rest stays for the next read.
				this.pos += actual;

			} else {
				//hit EOF
				return total == 0 ? -1 : total;
			}
		}

		return total;
	}

	/**
	 * Reset the buffer.
	 */
	public synchronized void reset() throws IOException {
		// Drops the buffered output and rewinds the source; a subclass that keeps its own decoding
		// state has to reset it as well.
		this.pos = 0;
		this.count = 0;
		this.in.reset();
	}

	public synchronized void mark(int readlimit) {
		// The mark is passed straight to the source; bytes already buffered here are not counted
		// against readlimit.
		this.in.mark(readlimit);
	}

	public boolean markSupported() {
		return (this.in.markSupported());
	}
}
