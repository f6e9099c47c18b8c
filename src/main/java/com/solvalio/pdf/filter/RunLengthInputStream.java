/*
 * Decodes run-length data. A length byte of 0 to 127 is followed by that many plus one literal
 * bytes, 129 to 255 by one byte repeated 257 minus the length times, and 128 ends the data.
 * decodeRunLength handles a whole array; fill decodes one run per call from the wrapped stream
 * and, when recording is on, keeps the raw bytes it read for getRecorded.
 */
package com.solvalio.pdf.filter;

import com.solvalio.pdf.stream.ChunkedBuffer;

import java.io.IOException;
import java.io.InputStream;

public class RunLengthInputStream extends ChunkedInputStream {
	
	private boolean recording = false;
	private ChunkedBuffer recorder;

	public RunLengthInputStream(InputStream in, boolean record) {
		super(in);
		recording = record;
		if (record) {
			recorder = new ChunkedBuffer();
		}
	}
	
	public static byte[] decodeRunLength(byte[] buf) {
		ChunkedBuffer tb = new ChunkedBuffer();
		
		int pos = 0;
		while (pos < buf.length) {
			int cnt = 0xff & buf[pos];
			if (cnt <= 127) {
				// A literal run longer than the remaining input is cut to what is left; for
				// example 4 bytes starting with length 5 copy the 3 bytes that follow.
				if (pos + 1 + cnt + 1 >= buf.length) {
					cnt = buf.length - (pos + 1) - 1;
				}
				
				tb.writeBytes(buf, pos + 1, cnt + 1);
				pos += cnt + 2;
			} else if (cnt == 128) {
				break;
			} else {
				// For example length byte 254 repeats the next byte three times.
				for (int i = 0; i < 257 - cnt; i++) {
					tb.writeByte(buf[pos + 1]);
				}
				pos += 2;
			}
		}
		
		return tb.toByteArray();
	}

	/**
	 * Returns the run's byte count, or 0 at end of input or on the end marker; buf must hold 128
	 * bytes to fit the longest run.
	 */
	protected int fill(byte[] buf) throws IOException {
		
		int cnt = in.read();
		if (cnt == -1) {
			return 0;
		}
		
		if (recording) {
			recorder.writeByte((byte)cnt);
		}
		if (cnt <= 127) {
			int pos = 0;
			while (pos < cnt + 1) {
				int c = in.read();
				if (c == -1) {
					break;
				}
				if (recording) {
					recorder.writeByte((byte)c);
				}
				buf[pos++] = (byte)c;
			}
			return pos;
		} else if (cnt == 128) {
			return 0;
		} else {
			int pos = 0;
			
			byte c = (byte) in.read();
			if (recording) {
				recorder.writeByte(c);
			}
			
			for (int i = 0; i < 257 - cnt; i++) {
				buf[pos++] = c;
			}
			return pos;
		}
	}
	
	public byte[] getRecorded() {
		// Returns null when the stream was built without recording.
		return recorder != null ? recorder.toByteArray() : null;
	}
}
