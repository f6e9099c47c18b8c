package com.solvalio.pdf.filter;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Base for decoders that need a few source bytes of look-ahead: raw bytes are read into srcBuffer
 * and decoded bytes are written to buffer.
 */
public abstract class LookaheadInputStream extends FilterInputStream {
	/**
	 * The stream buffer of bytes that we read in from the underlying stream
	 */
	protected byte srcBuffer[];

	/**
	 * The limit of source data currently available in the src buffer 
	 */
	protected int srcLimit = 0;

	/**
	 * The current read position in the source buffer 
	 */
	protected int srcPos = 0;

	/**
	 * The internal buffer storage. This will contain the 'decoded' data.
	 */
	protected byte buffer[];

	/**
	 * The number of valid bytes in the buffer
	 */
	protected int bufLimit = 0;

	/**
	 * The current read position in the buffer 
	 */
	protected int bufPos = 0;


	/**
	 * The number of bytes we need to have available in order to decode an entity
	 */
	protected int lookahead;

	/**
	 * If we hit an IOException then we save it in case we haven't read all the
	 * data out of the buffer.
	 */
	protected IOException error = null;

	/**
	 * Have we hit the end of the stream?
	 */
	protected boolean eof = false;

	/**
	 * Create a LookaheadInputStream with an internal buffer array. The buffer
	 * size is setup to be <code>extra+lookahead+1</code> 
	 */
	public LookaheadInputStream(InputStream in, int sourcesize,  int extra, int lookahead) {
		super(in);
		this.lookahead = lookahead;
		this.buffer = new byte[extra + lookahead + 1];

		//We check to see if the source is a LookaheadInputStream. If it is then we will 
		//grab access to the lower stream's buffer. If not, we create our own source buffer.
		if(in instanceof LookaheadInputStream) {
			LookaheadInputStream lookaheadStream = (LookaheadInputStream) in;
			srcBuffer = lookaheadStream.buffer;
		} else {
			srcBuffer = new byte[sourcesize];
		}
	}

	public synchronized int available() {
		// May refill, so this can block on the source and record an error; at the end it returns
		// 0.
		if(this.bufLimit <= this.bufPos) {
			//buffer is exhausted
			refill();
		}
		return (this.bufLimit - this.bufPos);
	}

	/**
	 * This method should fill the internal buffer with more data, or set the
	 * error / eof flags as appropriate.
	 * 
	 * The implementation should make sure that it leaves a 'lookahead' amount
	 * of data unconsumed in the source buffer.
	 * 
	 * The implementation should make sure that it consumes at least one byte 
	 * from the source each time it is called.
	 */
	public abstract void fillBuffer();

	/**
	 * Checks if there is unread data left in the source. If not, this will read
	 * more data in from the underlying stream.
	 * @return true if source data is available
	 */
	protected boolean fillSource() {
		// Reads from the source only once every byte already held has been used; returns true
		// while unread source bytes remain.
		if(this.srcLimit <= this.srcPos) {
			//There is no more data in the old source array
			if(this.eof || this.error != null) {
				//There is nothing more left
				return(false);
			}

			try {
				if(this.in instanceof LookaheadInputStream) {
					//If we are using a LookaheadInputStream as the source then 
					//call for it to fill more data
					LookaheadInputStream lookahead = (LookaheadInputStream) this.in;
					// Our position is handed back before the refill. If the lower stream is at EOF
					// or holds an error, refill leaves its buffer alone, srcPos stays at the limit
					// and this method reports no data.
					lookahead.bufPos = this.srcPos;
					lookahead.refill();
					this.srcBuffer = lookahead.buffer;
					this.srcPos = lookahead.bufPos;
					this.srcLimit = lookahead.bufLimit;

				} else {
					//We have only our own internal buffer. We will read more data
					//into it from the underlying stream
					this.srcPos = 0;
					// read() returns -1 at the end, which makes srcLimit less than srcPos and is
					// caught below; eof itself is not set here.
					this.srcLimit = this.in.read(this.srcBuffer, this.srcPos, this.srcBuffer.length);
				}

			} catch(IOException e) {
				// The error is kept rather than thrown, so bytes decoded before it can still be
				// read; read() throws it once the buffer is empty.
				this.error = e; //Set the error
				return (false); //Stream was exhausted
			}

			if(this.srcLimit <= this.srcPos) {
				//We hit end of file
				return false;
			}
		}
		return true;
	}

	/**
	 * Empties the decoded buffer.
	 */
	protected void clearBuffer() {
		this.bufPos = 0;
		this.bufLimit = this.bufPos;
	}

	/**
	 * Clear and refill the internal buffer, unless eof or an error has been hit
	 */
	protected void refill() {
		// Once eof or an error is set, the buffer is not cleared, so bytes still in it remain
		// readable.
		if(this.eof || this.error != null) {
			return;
		}

		this.clearBuffer();
		this.fillBuffer();
	}

	/**
	 * Read the next byte from the stream. If the internal buffer is exhausted, the
	 * fillBuffer() method of the subclass will be called to refill it.
	 * 
	 * @return the next byte of data, or -1 if the end of the stream is reached.
	 */
	public synchronized int read() throws IOException {
		// The saved error is thrown only after every decoded byte has been delivered.
		if(this.bufLimit <= this.bufPos) {
			refill();
			if(this.error != null) {
				throw(this.error);
			} else if(this.bufLimit <= this.bufPos) {
				return(-1);
			}
		}
		return(this.buffer[this.bufPos++] & 0xFF);
	}

	/**
	 * Read characters into a portion of an array. This method will block until
	 * some input is available, an I/O error occurs, or the end of the stream is
	 * reached.
	 * 
	 * @return the number of bytes read, or -1 if the end of the stream has been
	 *         reached
	 */
	public synchronized int read(byte buffer[], int off, int length) throws IOException {
		// A null target makes this a skip of length bytes.
		if(buffer == null) {
			//Do a skip
			return((int) this.skip((long) length));
		} else if(length > 0) {
			// At most one refill per call, so a result shorter than length is normal and does not
			// mean the end.
			if(this.bufLimit <= this.bufPos) {
				refill();
				if(this.bufLimit <= this.bufPos) {
					if(this.error == null) {
						return(-1);
					} else {
						throw(this.error);
					}
				}
			}
			int available = this.bufLimit - this.bufPos;
			if (length > available) {
				length = available;
			}
			System.arraycopy(this.buffer, this.bufPos, buffer, off, length);
			int e = off + length;
			this.bufPos += length;
		}
		// A zero or negative length is returned unchanged without reading.
		return(length);
	}

	/**
	 * Drain any remaining data from the source and empty the source buffer.
	 * Any pending error or EOF flags are kept.
	 */
	public synchronized void drain() {
		try {
			// Skips until the end or an error; a -1 from skip marks the end. An error thrown here
			// is kept only if none was saved before.
			while(!this.eof && this.error == null) {
				long remaining = this.skip(Long.MAX_VALUE);
				if(remaining < 0) {
					this.eof = true;
				}
			}
		}
		catch(IOException e) {
			if(this.error == null) {
				this.error = e;
			}
		}

		// The source bounds are zeroed, so a later fillSource goes back to the source unless eof
		// or an error is set.
		this.srcLimit = this.srcPos = 0;
	}

	/**
	 * Skip characters. This method will block until some characters are
	 * available, an I/O error occurs, or the end of the stream is reached.
	 * 
	 * @param length the number of characters to skip
	 * 
	 * @return the number of characters actually skipped, or -1 at the end of the stream
	 */
	public synchronized long skip(long length) throws IOException {
		// Skips only within the current decoded buffer, after at most one refill; returns -1 at
		// the end, so callers have to loop.
		if(length > 0) {
			//There are more bytes which need to be skipped
			if(this.bufLimit <= this.bufPos) {
				refill();
				if(this.bufLimit <= this.bufPos) {
					if(this.error == null) {
						return(-1);
					} else {
						throw(this.error);
					}
				}
			}
			long available = this.bufLimit - this.bufPos;
			if (length > (int) available) {
				length = (int) available;
			}
			this.bufPos += (int) length;
		}
		return(length);
	}
}
