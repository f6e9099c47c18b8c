package com.solvalio.cmap;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.objects.PdfBoolean;
import com.solvalio.pdf.objects.PdfInteger;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.parser.PdfParser;
import com.solvalio.pdf.stream.LongHashtable;
import com.solvalio.pdf.stream.PdfTokenizer;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class CMap extends CMapBase {
	private int wMode;
	private RangeList codeSpaceRanges;

	private boolean codeSpacesUnsorted = false;
	private boolean fromStream = false;
	private boolean identityEncoding = false;
	private int expectedWMode;
	private PdfObject previousOperand = null;

	public CMap (InputStream data, int expectedWMode) throws PDFException {
		super(data);
		fromStream = true;
		this.expectedWMode = expectedWMode;
	}

	public CMap(String cmapName) throws PDFException {
		super(cmapName);
		if (cmapName.toLowerCase().startsWith("identity")) {
			identityEncoding = true;
		}
	}

	protected void parseStream(InputStream data) throws PDFException {
		PdfTokenizer in = new PdfTokenizer(data);

		PdfObject operator = PdfParser.nextObject(in);

		// a PdfBoolean marks the end of the data
		while (!(operator instanceof PdfBoolean)) {
			if (operator.isNamed("WMode")) {
				operator = PdfParser.nextObject(in);
				if (operator instanceof PdfInteger) {
					wMode = ((PdfInteger) operator).getValue();
				}
			}  else if (operator.matchesName("usecmap")) {
				if (previousOperand != null) {
					String useMapName = previousOperand.getName();
					InputStream useMapStream = getClass().getResourceAsStream("/cmaps/" + useMapName);  //$NON-NLS-1$
					if (useMapStream != null)
						parseEmbeddedCMap(useMapStream);
				}
			} else {
				parseOperator(in, operator);
			}

			previousOperand = operator;
			operator = PdfParser.nextObject(in);
		}
	}

	protected void finish() {
		super.finish();

		if (codeSpacesUnsorted && codeSpaceRanges != null) {
			codeSpaceRanges.sort();
		}
	}

	private void parseEmbeddedCMap(InputStream useMapStream) throws PDFException {
		PdfTokenizer in = new PdfTokenizer(useMapStream);
		PdfObject operator = PdfParser.nextObject(in);

		while (!(operator instanceof PdfBoolean)) {
			parseOperator(in, operator);
			operator = PdfParser.nextObject(in);
		}
	}

	private void parseOperator(PdfTokenizer in, PdfObject operator) throws PDFException {
		if (operator.matchesName("endcmap")) { //$NON-NLS-1$
			return;
		} else if (operator.matchesName("begincodespacerange")) { //$NON-NLS-1$
			parseCodeSpaceRange(in);
		} else if (operator.matchesName("beginnotdefrange")) { //$NON-NLS-1$
			parseNotDefRange(in);
		} else if (operator.matchesName("beginnotdefchar")) { //$NON-NLS-1$
			parseNotDefChar(in);
		} else if (operator.matchesName("begincidchar")) { //$NON-NLS-1$
			parseCidMappings(in, "endcidchar", charMap, charTable); //$NON-NLS-1$
		} else if (operator.matchesName("begincidrange")) { //$NON-NLS-1$
			parseCidRange(in, "endcidrange"); //$NON-NLS-1$
		}
	}

	protected void parseNotDefRange(PdfTokenizer in) throws PDFException {
		PdfObject operator = PdfParser.nextObject(in);

		while (!(operator instanceof PdfBoolean)) {
			if (operator.matchesName("endnotdefrange")) { //$NON-NLS-1$
				return;
			} else if (operator instanceof PDFString) {
				CidRange range = parseRange(in, (PDFString) operator);

				if (!hasNotDef && lastRange != null && lastRange.compareTo(range) > 0)
					hasNotDef = true;

				notDefRanges.add(range);
				notDefRangesExtra.add(new CidRange(range.start, range.start + range.end - range.cid, range.cid));
			}

			operator = PdfParser.nextObject(in);
		}
	}

	protected void parseCidRange(PdfTokenizer in, String endKeyword) throws PDFException {
		PdfObject operator = PdfParser.nextObject(in);

		while (!(operator instanceof PdfBoolean)) {
			if (operator.matchesName(endKeyword)) {
				return;
			} else if (operator instanceof PDFString) {
				CidRange range = parseRange(in, (PDFString) operator);

				if (!cidRangesUnsorted && lastCidRange != null && lastCidRange.compareTo(range) > 0) {
					cidRangesUnsorted = true;
				}

				lastCidRange = range;

				cidRanges.add(range);
				CidRange r = new CidRange(range.start, range.start+range.end-range.cid, range.cid);

				if (!notDefUnsorted && previousRange != null && previousRange.compareTo(r) > 0) {
					notDefUnsorted = true;
				}

				previousRange = r;
				cidRangesExtra.add(r);
			}

			operator = PdfParser.nextObject(in);
		}
	}

	protected void parseNotDefChar(PdfTokenizer in) throws PDFException {
		parseCidMappings(in, "endnotdefchar", cidCharMap, cidCharTable); //$NON-NLS-1$
	}

	protected void parseCidMappings(PdfTokenizer in, String endKeyword, LongHashtable charMap, Hashtable charTable) throws PDFException {
		PdfObject operator = PdfParser.nextObject(in);

		while (!(operator instanceof PdfBoolean)) {
			if (operator.matchesName(endKeyword)) {
				return;
			} else if (operator instanceof PDFString) {
				PDFString code = (PDFString) operator;

				operator = PdfParser.nextObject(in);
				if (!(operator instanceof PdfInteger)) {
					throw new PDFException("Invalid CMap mapping."); //$NON-NLS-1$
				}

				long c = readCode(code);
				int id = operator.getInt();
				charMap.put(c, new Integer(id));
				charTable.put(new Integer(id), new Long(c));
			}

			operator = PdfParser.nextObject(in);
		}
	}

	private void parseCodeSpaceRange(PdfTokenizer in) throws PDFException {
		codeSpaceRanges = new RangeList();
		CodeSpaceRange prev = null;

		PdfObject operator = PdfParser.nextObject(in);

		while (!(operator instanceof PdfBoolean)) {
			if (operator.matchesName("endcodespacerange")) { //$NON-NLS-1$
				return;
			} else if (operator instanceof PDFString) {
				PDFString start = (PDFString) operator;

				operator = PdfParser.nextObject(in);
				if (!(operator instanceof PDFString)) {
					throw new PDFException("Invalid CMap mapping."); //$NON-NLS-1$
				}

				PDFString end = (PDFString) operator;

				long char1 = readCode(start);
				long char2 = readCode(end);
				int numBytes = start.getBytes().length;

				CodeSpaceRange range = new CodeSpaceRange(char1, char2, numBytes);
				if (!codeSpacesUnsorted && prev != null && prev.compareTo(range) > 0) {
					codeSpacesUnsorted = true;
				}

				prev = range;
				codeSpaceRanges.add(prev);
			}

			operator = PdfParser.nextObject(in);
		}
	}

	public int decodeChar(StringBuffer sb, char[] data, int pos) {
		int nb = 2;

		CodeSpaceRange codeSpaceRange = (CodeSpaceRange) codeSpaceRanges.find(data[pos]);
		if (codeSpaceRange != null) {
			nb = codeSpaceRange.getByteCount();
		}

		int c = 0;
		for (int i = 0; i < nb && (pos + i) < data.length; i++) {
			c = (c << 8) + data[pos + i];
		}

		Object inttemp = lookupCode(c);
		if (inttemp == null) {
			sb.append('\u0000');
		} else {
			if (inttemp instanceof Long)
				sb.append((char) ((Long) inttemp).intValue());
			else if (inttemp instanceof Integer)
				sb.append((char) ((Integer) inttemp).intValue());
		}

		return nb;
	}

	/**
	 * Decodes a string of bytes into unicode characters.
	 * 
	 * @param data
	 *            string
	 * @return unicode string
	 */
	public char[] decodeString(char data[]) {
		StringBuffer sb = new StringBuffer();

		int pos = 0;
		while (pos < data.length) {
			pos += decodeChar(sb, data, pos);
		}

		return sb.toString().toCharArray();
	}

	public List splitCodes(char[] data) {
		List codes = new ArrayList();

		StringBuffer sb = new StringBuffer();
		int nextOffset = 0;
		int startOffset = 0;

		while (startOffset < data.length) {
			nextOffset += decodeChar(sb, data, startOffset);

			byte[] code = new byte[Math.min(nextOffset, data.length) - startOffset];
			for (int i = 0; i < code.length; i++) {
				code[i] = (byte) data[i + startOffset];
			}
			codes.add(code);

			startOffset = nextOffset;
		}

		return codes;
	}

	public int getWMode() {
		return wMode;
	}

	public Object mapChar(char c) {
		CidRange range;
		Object mapping = null;

		mapping = charTable.get(new Integer(c));

		if (mapping == null) {
			range = cidRangesExtra.find(c);
			if (range != null)
				return new Long(range.cidFor(c));
		}


		return mapping;
	}

	public Character toCharacter(char c, boolean startWithNull) {
		char ch = ' ';
		Object map = mapChar(c);

		if (map != null) {
			if (map instanceof Long)
				ch = (char)((Long)map).intValue();
			else if (map instanceof Integer)
				ch = (char)((Integer)map).intValue();
			else
				ch = ((String)map).charAt(0);
		} else if (startWithNull){
			return null;
		}

		return new Character(ch);
	}

	/**
	 * Creates a UTF-16 Big Endian byte stream for the given byte array that should be a CID character sequence that is
	 * described by this CMap.
	 * 
	 * @param cids Original CID characters
	 * @param startWithNulls Whether to stop conversion on encountering a character not in this map
	 * @return byte array with UTF-16 BE
	 */
	public byte[] toUtf16Bytes (char[] cids, boolean startWithNulls) {
		char chars[] = new char[cids.length];
		byte[] newVal = null;
		for (int i = 0; i < cids.length; ++ i) {
			Character val = toCharacter(cids[i], startWithNulls);
			if (val != null)
				chars[i] = val.charValue();
			else 
				return null;
		}
						
		String str = new String (chars);
		try {
			newVal = str.getBytes("UTF-16BE"); //$NON-NLS-1$
		} catch (UnsupportedEncodingException e) {
			newVal = str.getBytes();
		}
		
		return newVal;
	}


	private CidRange parseRange(PdfTokenizer in, PDFString firstCode) throws PDFException {
		PdfObject operator = PdfParser.nextObject(in);

		if (!(operator instanceof PDFString)) {
			throw new PDFException("Invalid CMap mapping."); //$NON-NLS-1$
		}

		PDFString second = (PDFString) operator;

		long char1 = readCode(firstCode);
		long char2 = readCode(second);

		operator = PdfParser.nextObject(in);

		if (!(operator instanceof PdfInteger)) {
			throw new PDFException("Invalid CMap mapping."); //$NON-NLS-1$
		}

		PdfInteger numeric = (PdfInteger) operator;

		CidRange range = new CidRange(char1, char2, numeric.getValue());
		return range;
	}

	public boolean isFromStream() {
		return fromStream;
	}

	public boolean isIdentity() {
		return identityEncoding;
	}

	public boolean isVertical() {
		if (wMode == 1)
			return true;
		else
			return false;
	}
	
	
	
	

}
