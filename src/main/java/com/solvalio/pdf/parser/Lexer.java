/*
 * Turns PDF file bytes into objects. It reads straight from a PDFContent at a movable offset, pos,
 * which callers may set and read between calls. parseObject skips white space and comments, then
 * chooses by the first byte: names, literal and hex strings, arrays and dictionaries (built by
 * recursion), numbers, booleans and null. Closing delimiters and bare words come back as null with
 * their text left in keyword. That is how the array and dictionary cases find their end, and how
 * callers meet words such as obj or stream. Two integers followed by R become a PdfReference in
 * the store.
 */
package com.solvalio.pdf.parser;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.document.ObjectStore;
import com.solvalio.pdf.objects.PDFBoolean;
import com.solvalio.pdf.objects.PDFDictionary;
import com.solvalio.pdf.objects.PDFName;
import com.solvalio.pdf.objects.PDFNull;
import com.solvalio.pdf.objects.PDFNumber;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfInteger;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfReference;
import com.solvalio.pdf.source.PDFContent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Reads PDF objects from file content at a position. References are made in the given store.
 */
class Lexer {
	private PDFContent content;
	private ObjectStore store;
	/**
	 * Offset of the next byte; readLong and number set it back to undo a look-ahead.
	 */
	long pos;
	/** The keyword read by the last parseObject call that met one instead of an object. */
	String keyword;

	Lexer(PDFContent content, ObjectStore store, long pos) {
		this.content = content;
		this.store = store;
		this.pos = pos;
	}

	int peek() throws IOException {
		return content.read(pos);
	}

	int read() throws IOException {
		int c = content.read(pos);
		if (c >= 0)
			pos++;
		return c;
	}

	/**
	 * Skips white space and comments.
	 */
	void skipWhite() throws IOException {
		int c;
		while ((c = peek()) >= 0) {
			if (c == '%') {
				// Reads up to and including the CR or LF, so the line end is consumed with the
				// comment.
				while (c >= 0 && c != '\r' && c != '\n')
					c = read();
			} else if (CharTypes.TYPES[c] == 1)
				pos++;
			else
				break;
		}
	}

	/**
	 * Reads a run of regular characters, after white space.
	 */
	String readWord() throws IOException {
		skipWhite();
		StringBuffer sb = new StringBuffer();
		int c;
		while ((c = peek()) >= 0 && CharTypes.TYPES[c] == 0) {
			sb.append((char) c);
			pos++;
		}
		return sb.toString();
	}

	/**
	 * Reads a non-negative integer, or returns -1 and stays put when none stands here.
	 */
	long readLong() throws IOException {
		long start = pos;
		String w = readWord();
		try {
			// Only digit-led words count, so -5, or 1.5 whose parse fails, gives -1 with pos
			// restored.
			if (w.length() > 0 && Character.isDigit(w.charAt(0)))
				return Long.parseLong(w);
		} catch (NumberFormatException e) {
		}
		pos = start;
		return -1;
	}

	/**
	 * Reads the next object. At a keyword that is no object (obj, endobj, stream, R, trailer...) it
	 * returns null and leaves the word in keyword; at the end it returns null with keyword null.
	 */
	PdfObject parseObject() throws IOException, PDFException {
		keyword = null;
		skipWhite();
		int c = peek();
		if (c < 0)
			return null;
		switch (c) {
		case '/':
			pos++;
			return new PDFName(readName());
		case '(':
			pos++;
			return new PDFString(readLiteral());
		case '[': {
			pos++;
			PdfArray arr = new PdfArray();
			PdfObject o;
			// Only a ] ends the array, so the end of content or a keyword such as endobj inside it
			// throws.
			while ((o = parseObject()) != null)
				arr.addElement(o);
			if (!"]".equals(keyword))
				throw new PDFException("Unterminated array at " + pos);
			keyword = null;
			return arr;
		}
		case '<':
			pos++;
			if (peek() == '<') {
				pos++;
				PDFDictionary dict = new PDFDictionary();
				while (true) {
					PdfObject key = parseObject();
					if (key == null) {
						if (">>".equals(keyword))
							break;
						throw new PDFException("Unterminated dictionary at " + pos);
					}
					// A >> where a value should be ends the dictionary and drops the unpaired key.
					PdfObject value = parseObject();
					if (value == null) {
						if (!">>".equals(keyword))
							throw new PDFException("Bad dictionary value at " + pos);
						break;
					}
					// Non-name keys are skipped, and a null value leaves the key out, which reads
					// the same as an absent entry.
					if (key instanceof PDFName && !(value instanceof PDFNull))
						dict.put(((PDFName) key).getValue(), value);
				}
				keyword = null;
				return dict;
			}
			return new PDFString(readHex(), PDFString.FORMAT_HEX);
		case ']':
			pos++;
			keyword = "]";
			return null;
		case '>':
			pos++;
			// A single > is also reported as >>.
			if (peek() == '>')
				pos++;
			keyword = ">>";
			return null;
		case ')':
		case '{':
		case '}':
			pos++;
			return parseObject();
		}
		String w = readWord();
		if (w.length() == 0) {
			// A byte that is neither white space, regular nor a handled delimiter gives an empty
			// word; stepping over it keeps the lexer from looping in place.
			pos++;
			return parseObject();
		}
		char first = w.charAt(0);
		if (Character.isDigit(first) || first == '-' || first == '+' || first == '.')
			return number(w);
		if (w.equals("true") || w.equals("false"))
			return new PDFBoolean(w.equals("true"));
		if (w.equals("null"))
			return new PDFNull();
		keyword = w;
		return null;
	}

	/**
	 * A number, or a reference when two integers are followed by R.
	 */
	private PdfObject number(String w) throws IOException {
		// For 12 0 R this reads 12, then generation 0, then R, and returns a reference to object
		// 12. For 12 0 obj the word is not R, so pos goes back to just after 12 and integer 12 is
		// returned.
		if (w.indexOf('.') < 0 && Character.isDigit(w.charAt(0))) {
			long after = pos;
			try {
				long num = Long.parseLong(w);
				long gen = readLong();
				if (gen >= 0 && "R".equals(readWord()) && num <= Integer.MAX_VALUE)
					return new PdfReference(store, (int) num, (int) gen);
				pos = after;
				if (num <= Integer.MAX_VALUE)
					return new PdfInteger((int) num);
			} catch (NumberFormatException e) {
				pos = after;
			}
		}
		// -5 becomes integer -5, while 1.5 or a digit run of ten or more characters becomes a
		// PDFNumber; a word neither parser takes, such as 12abc, becomes integer 0.
		try {
			if (w.indexOf('.') < 0 && w.length() < 10)
				return new PdfInteger(Integer.parseInt(w));
			return new PDFNumber(Double.parseDouble(w));
		} catch (NumberFormatException e) {
			return new PdfInteger(0);
		}
	}

	private String readName() throws IOException {
		StringBuffer sb = new StringBuffer();
		int c;
		while ((c = peek()) >= 0 && CharTypes.TYPES[c] == 0) {
			pos++;
			// With two hex digits, A#20B reads as A B; otherwise the # is kept.
			if (c == '#') {
				int h = hex(content.read(pos)), l = hex(content.read(pos + 1));
				if (h >= 0 && l >= 0) {
					c = h * 16 + l;
					pos += 2;
				}
			}
			sb.append((char) c);
		}
		return sb.toString();
	}

	private static int hex(int c) {
		if (c >= '0' && c <= '9')
			return c - '0';
		if (c >= 'a' && c <= 'f')
			return c - 'a' + 10;
		if (c >= 'A' && c <= 'F')
			return c - 'A' + 10;
		return -1;
	}

	private byte[] readHex() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int c, high = -1;
		while ((c = read()) >= 0 && c != '>') {
			int d = hex(c);
			if (d < 0)
				continue;
			if (high < 0)
				high = d;
			else {
				out.write(high * 16 + d);
				high = -1;
			}
		}
		// An odd final digit is padded with 0: <901FA> gives 90 1F A0.
		if (high >= 0)
			out.write(high * 16);
		return out.toByteArray();
	}

	private byte[] readLiteral() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int depth = 1, c;
		while ((c = read()) >= 0) {
			// Unescaped parentheses nest, so (a(b)c) reads as a(b)c.
			if (c == '(')
				depth++;
			else if (c == ')' && --depth == 0)
				break;
			else if (c == '\r') {
				// A bare CR or CR LF is stored as one LF.
				if (peek() == '\n')
					pos++;
				c = '\n';
			} else if (c == '\\') {
				c = read();
				switch (c) {
				case 'n': c = '\n'; break;
				case 'r': c = '\r'; break;
				case 't': c = '\t'; break;
				case 'b': c = '\b'; break;
				case 'f': c = '\f'; break;
				// A backslash before a line end joins the lines and writes nothing.
				case '\r':
					if (peek() == '\n')
						pos++;
					continue;
				case '\n':
					continue;
				default:
					// The value is masked to a byte, so \777 gives 0xFF; other escaped characters
					// such as ( or \ are written as themselves.
					if (c >= '0' && c <= '7') {
						int v = c - '0';
						for (int i = 0; i < 2 && peek() >= '0' && peek() <= '7'; i++)
							v = v * 8 + read() - '0';
						c = v & 0xff;
					}
				}
				if (c < 0)
					break;
			}
			out.write(c);
		}
		return out.toByteArray();
	}
}
