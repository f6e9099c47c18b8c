/*
 * Rebuilds a byte array with ranges replaced by new bytes. Callers queue splices with addSplice,
 * then call applySplices once. That call sorts the splices by start, copies the untouched bytes
 * between them, writes each splice's data in place of the bytes from start up to end, and then
 * appends the tail.
 */
package com.solvalio.page;

import com.solvalio.pdf.stream.ChunkedBuffer;

import java.util.Collections;
import java.util.Vector;

public class ByteReplacer {
	private Vector splices;
	private static class Splice implements Comparable
	{
		int start;
		int end; // not inclusive of the output
		byte []data;
		public Splice(int start, int end, byte[] data){
			this.start = start;
			this.end = end;
			this.data = data;
		}

		/**
		 * Orders by start only; Collections.sort is stable, so splices with equal starts keep the
		 * order they were added in.
		 */
		public int compareTo(Object arg0) {
			Splice rhs = (Splice)arg0;
			
			if (start > rhs.start)
				return 1;
			if (start < rhs.start)
				return -1;
				
			return 0;
		}
	}

	public void addSplice(int start, int end, byte []dataToWrite){
		if (splices == null)
			splices = new Vector();
		
		splices.add(new Splice(start, end, dataToWrite));
	}
	
	public boolean hasSplices(){
		if (splices != null){
			return true;
		}
		return false;
	}
	
	public byte []applySplices(byte []stream){
		
		if (splices == null || splices.size() == 0)
			return stream;
		
		// The copy loop only moves forward through the stream, so the splices must be in start
		// order.
		Collections.sort(splices);
		
		int spliceIndex = 0;
		
		ChunkedBuffer outBuf = new ChunkedBuffer();
		
		for (int i = 0; i < splices.size(); i++){
			Splice curSplice = (Splice) splices.get(i);
			
			// add in bytes from spliceIndex to curSplice.start
			outBuf.writeBytes(stream, spliceIndex, curSplice.start - spliceIndex);
			
			outBuf.writeBytes(curSplice.data);
			
			// Bytes from start to end are skipped. For example, with a 10-byte stream and splice
			// (2, 5, "XY"), the output is bytes 0-1, then XY, then bytes 5-9, which is 9 bytes.
			spliceIndex = curSplice.end;
		}
		
		// Copies whatever follows the last splice's end.
		if (spliceIndex < stream.length)
			outBuf.writeBytes(stream, spliceIndex, stream.length - spliceIndex);
		
		return outBuf.toByteArray();
	}
}
