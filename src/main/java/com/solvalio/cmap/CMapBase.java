/*
 * Holds the lookup tables shared by CMap parsers and runs parsing in a fixed order: each
 * constructor calls the subclass's parseStream and then finish. Field initializers in a subclass
 * run only after this constructor returns. So during parsing those fields still hold Java
 * defaults, and any value parsing stores in them is then overwritten. Parsing fills the
 * code-to-CID maps and the range lists. finish then sorts only the lists that were flagged as out
 * of order. lookupCode reads the results back.
 */
package com.solvalio.cmap;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.stream.LongHashtable;

import java.io.InputStream;
import java.util.Hashtable;

public abstract class CMapBase {
	protected RangeList notDefRanges = new RangeList();
	protected RangeList notDefRangesExtra = new RangeList(); 
	protected boolean hasNotDef = false;
	protected CidRange lastRange = null;

	/**
	 * These store notdef single-code mappings, kept apart from the regular charMap and charTable
	 * pair.
	 */
	protected LongHashtable cidCharMap = new LongHashtable();
	protected Hashtable cidCharTable = new Hashtable();
	protected RangeList cidRanges = new RangeList();
	/**
	 * CMap builds each entry here from a parsed range as (start, start + end - cid, cid).
	 */
	protected RangeList cidRangesExtra = new RangeList();
	
	protected boolean cidRangesUnsorted = false;
	protected boolean notDefUnsorted = false;
	protected CidRange lastCidRange = null;
	protected CidRange previousRange = null;
	
	protected LongHashtable charMap = new LongHashtable();
	/**
	 * Inverse of charMap: CMap puts each CID with its code as the value, so for a duplicate CID
	 * the last code parsed wins.
	 */
	protected Hashtable charTable = new Hashtable();

	protected abstract void parseStream(InputStream data) throws PDFException;

	public CMapBase(InputStream data) throws PDFException {
		parseStream(data);
		finish();
	}

	
	public CMapBase(String cmapName) throws PDFException {
		// Names are resolved against the /cmaps/ folder on the classpath.
		InputStream cmapData = getClass().getResourceAsStream("/cmaps/" + cmapName); //$NON-NLS-1$
		if (cmapData == null)
			throw new PDFException("Invalid CMAP name: " + cmapName); //$NON-NLS-1$
		else {
			parseStream(cmapData);
			finish();
		}
	}

	protected void onObject(Object object) {}

	/**
	 * Sorting is skipped when the ranges were added in order, so range lookups depend on these
	 * flags being set correctly during parsing.
	 */
	protected void finish() {
		if (cidRangesUnsorted) {
			cidRanges.sort();
		}
		
		if (notDefUnsorted) {
			cidRangesExtra.sort();
		}
		
		if (hasNotDef) {
			notDefRanges.sort();
			notDefRangesExtra.sort();
		}
	}

	protected long readCode(PDFString code) {
		long ret = 0;
		byte str[] = code.getBytes();

		for (int i = 0; i < str.length; i++) {
			// Masking with 0xFF keeps a byte from being sign-extended, so bytes 0x01 0x02 read as
			// 258, and 0xFF reads as 255, not -1. Codes longer than 8 bytes lose their leading
			// bytes.
			ret = (ret << 8) + (str[i] & 0xFF);
		}

		return ret;
	}

	/**
	 * Tries sources in priority order: explicit mappings, then CID ranges, then notdef characters,
	 * then notdef ranges. Map hits return the stored Integer, range hits a new Long, and no match
	 * returns null.
	 */
	public Object lookupCode(int c) {
		Object result = null;

		result = charMap.get(c);

		if (result == null) {
			CidRange range = cidRanges.find(c);
			if (range != null)
				result = new Long(range.cidFor(c));
		}
		
		if (result == null) {
			result = cidCharMap.get(c);
		}
		
		if (result == null) {
			CidRange range = notDefRanges.find(c);
			if (range != null)
				result = new Long(range.cidFor(c));
		}
		
		return result;
	}
}
