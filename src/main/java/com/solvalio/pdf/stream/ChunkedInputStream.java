/*
 * Reads a byte range of a shared list of byte arrays as a seekable stream, without copying the
 * data. locate turns the range's start and end global offsets into chunk index and offset pairs.
 * The cursor is chunkIndex and chunkPos, and chunkLimit is the readable length of the current
 * chunk: its full length, or endLength in the end chunk. Moving to a chunk goes through seek,
 * which also resets chunkLimit. The mark starts at the range start.
 */
package com.solvalio.pdf.stream;

import com.solvalio.pdf.PDFException;

import java.io.IOException;
import java.util.Vector;

public class ChunkedInputStream extends SeekableInputStream {
	private Vector chunks;
	
	private int startChunk;
	private int startOffset;
	
	private int endChunk;
	/**
	 * Number of readable bytes in endChunk.
	 */
	private int endLength; 
	
	private int markChunk;
	private int markOffset;
	
	private int chunkIndex;
	private int chunkPos;
	private int chunkLimit;
	private byte[] chunkData;
	
	private boolean peeked = false;
	
	/**
	 * end is an exclusive global offset; reading stops at its located offset in endChunk.
	 */
	public ChunkedInputStream(Vector chunks, long start, long end, int endLen) throws PDFException {
		this.chunks = chunks;
		
		ChunkLocation startLocation = locate(chunks, start);
		ChunkLocation endLocation = locate(chunks, end);
		
		this.startChunk = startLocation.chunkIndex;
		this.startOffset = startLocation.offset;
		
		this.endChunk = endLocation.chunkIndex;
		this.endLength = endLocation.offset;
		
		markChunk = startChunk;
		markOffset = startOffset;
		
		seek(startChunk, startOffset);
	}
	
	/**
	 * Open-ended range: reading runs to the last chunk, which is read up to endLen.
	 */
	public ChunkedInputStream(Vector chunks, long start, int endLen) throws PDFException {
		this.chunks = chunks;
		
		ChunkLocation startLocation = locate(chunks, start);
		
		this.startChunk = startLocation.chunkIndex;
		this.startOffset = startLocation.offset;
		
		this.endChunk = chunks.size() - 1;
		this.endLength = endLen;
		
		markChunk = startChunk;
		markOffset = startOffset;
		
		seek(startChunk, startOffset);
	}
	
	/**
	 * Subtracts chunk lengths until pos falls inside a chunk. A position on a chunk boundary maps
	 * to offset 0 of the next chunk, except after the last chunk, where it maps to offset equal to
	 * that chunk's length. With chunks of 5120 and 10240, 5120 maps to chunk 1 offset 0 and 15360
	 * to chunk 1 offset 10240.
	 */
	private ChunkLocation locate(Vector chunks, long pos) throws PDFException {
		ChunkLocation location = new ChunkLocation();
		
		byte[] chunk = (byte[])chunks.get(0);
		while (pos > chunk.length || (pos == chunk.length && location.chunkIndex < chunks.size() - 1)) {
			pos -= chunk.length;
			
			location.chunkIndex++;
			if (location.chunkIndex >= chunks.size()) throw new PDFException("Start of stream is past available content.");
			
			chunk = (byte[])chunks.get(location.chunkIndex);
		}
		
		location.offset = (int)pos;
		
		return location;
	}
	
	public int read() throws IOException {
		peeked = false;
		
		if (chunkPos < chunkLimit)
			return chunkData[chunkPos++] & 0xFF;
		else if (chunkIndex < endChunk) {
			chunkIndex++;
			seek(chunkIndex, 0);
			// The next chunk may be empty; reading again checks chunkLimit after the seek.
			return read();
		}
		else
			return -1;
	}
	
	/**
	 * Copies across chunks until len is satisfied. If the range ends first it returns the bytes
	 * copied, or -1 when none were. chunkPos is advanced only after the loop because each seek to
	 * the next chunk resets it to 0.
	 */
	public int read(byte[] b, int off, int len) throws IOException {
		peeked = false;
		
		if (chunkIndex >= endChunk && chunkPos >= chunkLimit)
			return -1;
		
		int total = len;
		int read = 0;
		
		do {
			read = Math.min(chunkLimit - chunkPos, len);
			System.arraycopy(chunkData, chunkPos, b, off, read);
			off+= read;
			len-= read;
			
			if (len > 0) {
				if (chunkIndex >= endChunk) {
					seek(chunkIndex, chunkLimit);
					return total == len ? -1 : total - len;
				} else
					seek(chunkIndex + 1, 0);
			}
		} while (len > 0);
		
		chunkPos += read;
		
		return total;
	}

	/**
	 * Returns the next byte without consuming it; when the current chunk is used up it looks at
	 * the first byte of the next chunk, provided that byte lies inside the range.
	 */
	public int peek() {
		peeked = true;
		
		if (chunkPos < chunkLimit)
			return chunkData[chunkPos] & 0xFF;
		else if (chunkIndex + 1 < endChunk || (chunkIndex < endChunk && endLength > 0))
			return ((byte[])chunks.get(chunkIndex + 1))[0] & 0xFF;
		
		return -1;
	}
	
	// advances past the byte returned by the last peek, if nothing was read since
	public void consumePeek() {
		if (peeked) {
			// When the peeked byte was the first of the next chunk, seeking to offset 1 moves past
			// it.
			if (chunkPos < chunkLimit)
				chunkPos++;
			else if (chunkIndex < endChunk)
				seek(chunkIndex + 1, 1);
			
			peeked = false;
		}
	}
	
	/**
	 * Offset from the start of the whole chunk list, not from the range start.
	 */
	public long position() {
		long position = 0;
		for (int i = 0; i < chunkIndex; i++)
			position+= ((byte[])chunks.get(i)).length;
		
		return position + chunkPos;
	}
	
	public boolean markSupported() {
		return true;
	}
	
	/**
	 * readLimit is not used; the mark stays valid because the chunks are never released.
	 */
	public synchronized void mark(int readLimit) {
	    markChunk = chunkIndex;
	    markOffset = chunkPos;
	}
	
	public synchronized void reset() throws IOException {
		seek(markChunk, markOffset);
	}
	
	private void seek(int chunk, int offset) {
		chunkIndex = chunk;
		chunkPos = offset;
		chunkData = (byte[])chunks.get(chunkIndex);
		// the last chunk is only filled up to endLength
		if (chunkIndex == endChunk)
			chunkLimit = endLength;
		else
			chunkLimit = chunkData.length;
	}
	
	/**
	 * Returns -1 when already at the range end, otherwise the number of bytes skipped, which is
	 * less than n when the range ends first.
	 */
	public long skip(long n) throws IOException {
		if (chunkIndex >= endChunk && chunkPos >= chunkLimit)
			return -1;
		
		long total = n;
		long remaining = 0;
		
		while (total > 0) {
			if (chunkIndex > endChunk || chunkPos >= chunkLimit) {
				if (chunkIndex >= endChunk)
					return n - total;
				seek(chunkIndex + 1, 0);
			} else if (chunkLimit - chunkPos < total) {
				remaining = chunkLimit - chunkPos;
				total -= remaining;
				
				if (chunkIndex < endChunk) {
					chunkIndex++;
					seek(chunkIndex, 0);
				} else {
					seek(chunkIndex, chunkLimit);
					return n - total;
				}
			} else {
				chunkPos += total;
				return n;
			}
		}
		
		return n - total;
	}

	private static class ChunkLocation {
		public int chunkIndex;
		public int offset;
	}
}
