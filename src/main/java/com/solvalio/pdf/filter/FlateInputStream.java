package com.solvalio.pdf.filter;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;
import java.util.zip.ZipException;

/**
 * Inflates zlib data, feeding the Inflater from the source in 512-byte pieces.
 */
public class FlateInputStream extends ChunkedInputStream {
	
	protected Inflater inflater;
	protected byte[] inBuffer;
	
	private boolean finished = false;
	
	public FlateInputStream(InputStream in) {
		super(in);
		this.inflater = new Inflater();
		this.inBuffer = new byte[512];
	}
	
	@Override
	protected int fill(byte[] target) throws IOException {
		// finished is set only after corrupt data has followed some good output; the next call
		// ends the stream.
		if(this.finished) {
			return(-1);
		}
		
		// The output total is recorded so a DataFormatException can tell whether this call had
		// already produced bytes.
		long startOut = this.inflater.getTotalOut();
		try {
			int count = this.inflater.inflate(target);
			// inflate() returns 0 when it needs more input, so source bytes are fed in until
			// output appears or the data or source ends.
			while(count == 0) {
				if(this.inflater.finished()) {
					return(-1);
				}
				//We need to pull more data in from our source stream
				count = in.read(this.inBuffer, 0, this.inBuffer.length);
				if(count == -1) {
					//We're done
					return(-1);
				}
				inflater.setInput(this.inBuffer, 0, count);
				count = this.inflater.inflate(target);
			}
			
			if(count != 0) {
				return(count);
			}
			else {
				return(-1);
			}
		}
		catch(DataFormatException e) {
			//If the data turns out to be corrupt after some output was produced, we return
			//that output without complaining and end the stream on the next call.
			//Otherwise the error is reported.
			if(startOut < this.inflater.getTotalOut()) {
				this.finished = true;
				return((int) (this.inflater.getTotalOut() - startOut));
			}
			String message = e.getMessage();
            throw new ZipException(message != null ? message : "Invalid ZLIB data format");
		}
	}
	
	public void close() throws IOException {
        this.inflater.end();
        super.close();
    }
	
	/**
     * Reset the buffer.
     */
    public synchronized void reset() throws IOException {
    	// The Inflater is reset before the source is rewound, and finished is cleared so decoding
    	// starts again.
    	this.inflater.reset();
    	super.reset();
    	this.finished = false;
    }
}
