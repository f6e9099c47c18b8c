/*
 * Stores a growing byte sequence as a list of arrays so that appending never copies earlier data.
 * Writers fill the last array, current, and when it is full they append a new array twice its
 * length, capped at 10 MiB. Because a new chunk is started only once the current one is full, a
 * global offset is found by subtracting whole chunk lengths from the front. Readers copy data out,
 * search forwards or backwards for byte patterns, stream ranges to an OutputStream, or open a
 * ChunkedInputStream over the same Vector, which ends the last chunk at currentPos.
 */
package com.solvalio.pdf.stream;

import com.solvalio.pdf.PDFException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public class ChunkedBuffer {
	/**
	 * Chunk being written, kept as the last element of chunks; currentPos is the number of bytes
	 * used in it.
	 */
	private byte current[];
	private int currentPos;
	private Vector chunks;
	/**
	 * Total bytes stored: the lengths of the full earlier chunks plus currentPos.
	 */
	private int count;
	
	private static final int INITIAL_CHUNK_SIZE = 5*1024;
	/**
	 * Caps chunk doubling: 5120, 10240, 20480 and so on, until new chunks stay at 10485760 bytes.
	 */
	private static final int MAX_CHUNK_SIZE = 10*1024*1024;

	public ChunkedBuffer() {
		current = new byte[INITIAL_CHUNK_SIZE]; 
		currentPos = 0;
		chunks = new Vector();
		chunks.add(current);
	}

	public ChunkedBuffer(int initialSize) {
		current = new byte[initialSize]; 
		currentPos = 0;
		chunks = new Vector();
		chunks.add(current);
	}
	
	/**
	 * Uses the given array itself as a full first chunk, so the next write starts a chunk twice
	 * its length.
	 */
	public ChunkedBuffer(byte[] bytes) {
		current = bytes; 
		currentPos = bytes.length;
		chunks = new Vector();
		chunks.add(current);
		
		count = bytes.length;
	}
	
	/**
	 * Keeps only the first chunk for reuse and marks the buffer empty; the old bytes stay in it
	 * and are overwritten by later writes.
	 */
	public void reset() {
		while (chunks.size() > 1)
			chunks.remove(chunks.size() - 1);
		
		current = (byte[])chunks.get(0);
		currentPos = 0;
		
		count = 0;
	}
	
	public void writeByte(byte b) {
		if (currentPos >= current.length) {
			// For example, a full 5120-byte chunk is followed by a 10240-byte one.
			current = new byte[Math.min(MAX_CHUNK_SIZE, current.length*2)];
	
			currentPos = 0;
			chunks.add(current);
		}

		current[currentPos++] = b;
		
		count++;
	}
	
	public void writeBytes(byte[] bytes) {
		int copied = 0;
		
		// Each pass fills the rest of the current chunk and opens a larger one. For example, with
		// currentPos 5000 of 5120 and 300 bytes to write, 120 bytes go here, a 10240-byte chunk is
		// added, and the final copy places 180 bytes, leaving currentPos at 180.
		while (currentPos + (bytes.length - copied) > current.length) {
			int fit = current.length - currentPos;
			System.arraycopy(bytes, copied, current, currentPos, fit);
			copied += fit;
			
			current = new byte[Math.min(MAX_CHUNK_SIZE, current.length*2)];
			currentPos = 0;
			chunks.add(current);
		}
		
		System.arraycopy(bytes, copied, current, currentPos, bytes.length - copied);
		currentPos += (bytes.length - copied);
		
		count+= bytes.length;
	}

	public void writeBytes(byte[] bytes, int off, int len) {
		int myoff = off;
		int mylen = len;
		
		// Same splitting as writeBytes(byte[]), with myoff and mylen tracking the uncopied part;
		// count grows by the original len.
		while (currentPos + mylen > current.length) {
			int fit = current.length - currentPos;
			System.arraycopy(bytes, myoff, current, currentPos, fit);
			myoff += fit;
			mylen -= fit;

			current = new byte[Math.min(MAX_CHUNK_SIZE, current.length*2)];
			currentPos = 0;
			chunks.add(current);
		}
		
		System.arraycopy(bytes, myoff, current, currentPos, mylen);
		currentPos += mylen;
		
		count+= len;
	}

	/**
	 * Earlier chunks are full, so they are copied whole; only the current chunk is cut at
	 * currentPos.
	 */
	public byte[] toByteArray() {
		byte[] data = new byte[count];

		int pos = 0;
		for (int i = 0; i < chunks.size() - 1; i++) {
			byte[] chunk = (byte[])chunks.get(i);
			System.arraycopy(chunk, 0, data, pos, chunk.length);
			pos += chunk.length;
		}

		System.arraycopy(current, 0, data, pos, currentPos);

		return data;
	}
	
	public byte[] subBytes(int start, int end) {
		if (start < 0) throw new ArrayIndexOutOfBoundsException(start);
		if (end > count) throw new ArrayIndexOutOfBoundsException(end);
		if (start > end) throw new ArrayIndexOutOfBoundsException(end - start);
		
		//find the initial chunk
		int pos = 0;
		// After this loop pos is the global offset of chunk chunkNo, the chunk that holds start.
		int chunkNo = 0;
		for (int i = 0; i < chunks.size(); i++) {
			byte[] chunk = (byte[])chunks.get(i);
			if (start < pos + chunk.length) {
				chunkNo = i;
				break;
			}
			
			pos += chunk.length;
		}
		
		byte[] data = new byte[end - start];

		// i is a global offset and i - pos is the offset inside the chunk. With chunks of 5120 and
		// 10240 and a range of 5000 to 5300, the first pass copies 120 bytes from chunk 0, then
		// pos becomes 5120 and the second pass copies 180 bytes from offset 0 of chunk 1.
		for (int i = start; i < end && chunkNo < chunks.size(); chunkNo++) {
			byte[] chunk = (byte[])chunks.get(chunkNo);
			
			int len = Math.min((chunk.length - i) + pos, end - i);
			System.arraycopy(chunk, i - pos, data, i - start, len);
			i+= len;
			pos+= chunk.length;
		}

		return data;
	}
	
	/**
	 * Builds toByteArray's result with bytes appended, using a single allocation.
	 */
	public byte[] concatenate(byte[] bytes) {
		byte[] data = new byte[count + bytes.length];

		int pos = 0;
		for (int i = 0; i < chunks.size() - 1; i++) {
			byte[] chunk = (byte[])chunks.get(i);
			System.arraycopy(chunk, 0, data, pos, chunk.length);
			pos += chunk.length;
		}

		System.arraycopy(current, 0, data, pos, currentPos);
		System.arraycopy(bytes, 0, data, pos + currentPos, bytes.length);

		return data;
	}
	
	/**
	 * Copies whole chunks from the front until the remainder fits in one chunk, which is then
	 * copied partially.
	 */
	public byte[] firstBytes(int n) {
		byte[] data = new byte[n];

		int chunkNo = 0, pos = 0;
		while (pos < n) {
			byte[] chunk = (byte[])chunks.get(chunkNo);
			
			if ((n - pos) > chunk.length) {
				System.arraycopy(chunk, 0, data, pos, chunk.length);
				pos += chunk.length;
			} else {
				System.arraycopy(chunk, 0, data, pos, n - pos);
				pos = n;
			}

			chunkNo++;
		}

		return data;
	}
	
	// scans backwards from pos; returns the start of the match
	public int lastIndexOf(int pos, byte[] match) {
		// A start past the stored data finds nothing.
		if (pos >= count) return -1;
		
		int index = pos;
		
		int chunkNo = 0;
		byte[] chunk = (byte[])chunks.get(0);
		while (pos >= chunk.length) {
			pos -= chunk.length;
			chunkNo++;
			chunk = (byte[])chunks.get(chunkNo);
		}
		
		// matchIndex counts down through match from its last byte. On a mismatch, a byte equal to
		// match's last byte restarts the match with that byte already counted. For match "ab"
		// scanning back from "xab", 'b' moves matchIndex to 0 and 'a' to -1, so the index of 'a'
		// is returned.
		int matchIndex = match.length - 1;
		byte test = chunk[pos];
		
		while (true) {
			if (test == match[matchIndex]) {
				matchIndex--;
				if (matchIndex < 0)
					return index;
			} else {
				if (test == match[match.length - 1]) {
					matchIndex = match.length - 2;
				} else {
					matchIndex = match.length - 1;
				}
			}

			pos--;
			index--;
			
			// Moves to the last byte of the previous chunk; running off the front of chunk 0 means
			// no match.
			if (pos < 0) {
				if (chunkNo > 0) {
					chunkNo--;
					chunk = (byte[])chunks.get(chunkNo);
					pos = chunk.length - 1;
				} else
					return -1;
			}
			
			test = chunk[pos];
		}
	}
	
	/**
	 * Backward search for several patterns at once; matchIndex[i] counts how many bytes of pattern
	 * i have matched from its end. The first pattern to complete returns its start position, and
	 * patterns are checked in array order at each byte.
	 */
	public int lastIndexOfAny(int pos, byte[][] match) {
		if (pos >= count) return -1;
		
		int index = pos;
		
		int chunkNo = 0;
		byte[] chunk = (byte[])chunks.get(0);
		while (pos >= chunk.length) {
			pos -= chunk.length;
			chunkNo++;
			chunk = (byte[])chunks.get(chunkNo);
		}
		
		int[] matchIndex = new int[match.length];
		byte test = chunk[pos];
		
		while (true) {
			for (int i = 0; i < match.length; i++) {
				if (test == match[i][match[i].length - 1 - matchIndex[i]]) {
					matchIndex[i]++;
					if (matchIndex[i] == match[i].length) {
						return index;
					}
				} else {
					if (test == match[i][match[i].length - 1]) {
						matchIndex[i] = 1;
					} else {
						matchIndex[i] = 0;
					}
				}
			}
			
			pos--;
			index--;
			
			if (pos < 0) {
				if (chunkNo > 0) {
					chunkNo--;
					chunk = (byte[])chunks.get(chunkNo);
					pos = chunk.length - 1;
				} else
					return -1;
			}
			
			test = chunk[pos];
		}
	}
	
	public int indexOfAny(int pos, byte[][] match) {
		if (pos >= count) return -1;
		
		int index = pos;
		
		int chunkNo = 0;
		byte[] chunk = (byte[])chunks.get(0);
		while (pos >= chunk.length) {
			pos -= chunk.length;
			chunkNo++;
			chunk = (byte[])chunks.get(chunkNo);
		}
		
		int[] matchIndex = new int[match.length];
		byte test = chunk[pos];
		
		while (true) {
			for (int i = 0; i < match.length; i++) {
				// Forward counterpart: matchIndex[i] counts bytes of pattern i matched from its
				// start. Completion at index returns the start, so a 3-byte pattern ending at 12
				// returns 10.
				if (test == match[i][matchIndex[i]])
					matchIndex[i]++;
				else {
					if (test == match[i][0]) {
						matchIndex[i] = 1;
					} else {
						matchIndex[i] = 0;
					}
				}
				
				if (matchIndex[i] == match[i].length) {
					return index - match[i].length + 1;
				}
			}
			
			pos++;
			index++;
			
			// The end of the written data is currentPos in the last chunk.
			if (chunkNo == chunks.size() - 1 && pos >= currentPos)
				return -1;

			if (pos >= chunk.length) {
				if (chunkNo >= chunks.size())
					return -1;
				else {
					chunkNo++;
					pos = 0;
					chunk = (byte[])chunks.get(chunkNo);
				}
					
			}
			
			test = chunk[pos];
		}
	}

	public void writeTo(OutputStream out) throws IOException {
		for (int i = 0; i < chunks.size() - 1; i++)
			out.write((byte[])chunks.get(i));
		// The current chunk is written only up to currentPos.
		if(currentPos > 0) {
			out.write(current, 0, currentPos);
		}
	}
	
	/**
	 * Streams len bytes from global offset pos, chunk by chunk; a pos at or past the end writes
	 * nothing.
	 */
	public void writeRangeTo(OutputStream out, long pos, long len) throws IOException {
		if (pos >= count) return;
		
		int chunkNo = 0;
		byte[] chunk = (byte[])chunks.get(0);
		while (pos >= chunk.length) {
			pos -= chunk.length;
			chunkNo++;
			chunk = (byte[])chunks.get(chunkNo);
		}
		
		int chunkPos = (int)pos;
		while (len > 0) {
			int fit = chunk.length - chunkPos;
			if (fit > len) {
				// The rest of the range lies inside this chunk.
				out.write(chunk, chunkPos, (int)len);
				len = 0;
			} else {
				out.write(chunk, chunkPos, fit);
				len -= fit;
				
				if (len > 0) {
					chunkNo++;
					chunk = (byte[])chunks.get(chunkNo);
					chunkPos = 0;
				}
			}
		}
	}

	public int size() {
		return count;
	}

	/**
	 * Returns the byte as 0 to 255, or -1 for an index at or past the end.
	 */
	public int unsignedByteAt(int index) {
		if (index >= count) return -1;
		
		int chunkNo = 0;
		byte[] chunk = (byte[])chunks.get(0);
		while (index >= chunk.length) {
			index -= chunk.length;
			chunkNo++;
			chunk = (byte[])chunks.get(chunkNo);
		}
		
		return chunk[index] & 0xFF;
	}
	
	public byte byteAt(int index) {
		if (index >= count) return -1;
		
		int chunkNo = 0;
		byte[] chunk = (byte[])chunks.get(0);
		while (index >= chunk.length) {
			index -= chunk.length;
			chunkNo++;
			chunk = (byte[])chunks.get(chunkNo);
		}
		
		return chunk[index];
	}
	
	/**
	 * Reads until the stream returns 0 or -1, each read filling the free space of the current
	 * chunk. A read that fills the chunk exactly opens a doubled chunk; a shorter read loops back
	 * to fill the rest.
	 */
	public void readFromStream(InputStream in) throws IOException {
		while (true) {
			int chunkFree = current.length - currentPos;
			int read = in.read(current, currentPos, chunkFree);
			if (read > 0) {
				currentPos += read;
				count += read;
			} else {
				return;
			}
			
			if (read == chunkFree) {
				currentPos = 0;
				current = new byte[Math.min(MAX_CHUNK_SIZE, current.length*2)];
				chunks.add(current);
			}
		}
	}
	
	/**
	 * Removes amt bytes from the end, dropping at most one chunk. For example, with currentPos
	 * 100, amt 300 and a previous chunk of 5120, count loses 100, the previous chunk becomes
	 * current with currentPos 4920, and count then loses the other 200.
	 */
	public void removeTail(int amt) {
		if (currentPos > amt) {
			currentPos -= amt;
		} else if (chunks.size() == 1) {
			currentPos = 0;
		} else {
			count-= currentPos;
			amt-= currentPos;
			
			chunks.remove(chunks.size() - 1);
			current = (byte[])chunks.get(chunks.size() - 1);
			currentPos = current.length - amt;
		}
		
		count-=amt;
	}
	
	/**
	 * Replaces bytes in place from pos without changing the size; bytes that would land past the
	 * end of the last chunk are dropped.
	 */
	public void overwriteAt(byte[] data, long pos) {
		if (pos >= count) return;
		
		int chunkNo = 0;
		byte[] chunk = (byte[])chunks.get(0);
		
		while (pos >= chunk.length) {
			pos -= chunk.length;
			chunkNo++;
			chunk = (byte[])chunks.get(chunkNo);
		}
		
		int dpos = 0;
		while (dpos < data.length) {
			int fit = (int)(chunk.length - pos);
			if (fit >= data.length - dpos) {
				//if this chunk contains the whole remainder
				System.arraycopy(data, dpos, chunk, (int)pos, data.length - dpos);
				return;
			} else {
				System.arraycopy(data, dpos, chunk, (int)pos, fit);

				chunkNo++;
				if (chunkNo >= chunks.size()) return;
				
				chunk = (byte[])chunks.get(chunkNo);
				pos = 0;
				dpos+= fit;
			}
		}
	}
	
	/**
	 * The stream reads the live chunk list, ending the last chunk at currentPos as it is now.
	 */
	public SeekableInputStream openStream(int pos) throws PDFException {
		return new ChunkedInputStream(chunks, pos, currentPos);
	}
	
	public SeekableInputStream openRange(long start, long end) throws PDFException {
		return new ChunkedInputStream(chunks, start, end, currentPos);
	}
	
	/**
	 * Returns the first chunk array itself, which may hold more capacity than the stored data.
	 */
	public byte[] firstChunk() {
		return (byte[])chunks.get(0);
	}
}
