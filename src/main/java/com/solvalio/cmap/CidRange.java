package com.solvalio.cmap;

/**
 * A run of consecutive codes mapped onto consecutive values: codes cid..end map to start onwards.
 * Ranges sort by their first code.
 */
public class CidRange implements Comparable {
	/** first code of the range */
	public long cid;
	/** last code of the range */
	public long end;
	/** value of the first code */
	public long start;

	public CidRange(long firstCode, long lastCode, long firstValue) {
		cid = firstCode;
		end = lastCode;
		start = firstValue;
	}

	/**
	 * Negative when the range lies below the code, positive when above, 0 when it holds it.
	 */
	public int compareCode(long code) {
		// Suits a binary search over ranges sorted by first code. A code on either end counts as
		// inside.
		if (end < code) {
			return -1;
		}
		if (cid > code) {
			return 1;
		}
		return 0;
	}

	public long cidFor(long code) {
		// Range 32..126 starting at 1 maps code 65 to 34.
		return start + (code - cid);
	}

	public int compareTo(Object o) {
		return Long.compare(cid, ((CidRange) o).cid);
	}
}
