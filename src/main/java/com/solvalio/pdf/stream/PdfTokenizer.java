/*
 * Splits a PostScript-like byte stream into one token per nextObject call. nextObject skips
 * whitespace and % comments, then picks a reader by the first byte: word for names, numbers and
 * operators, literal for (...) strings, hex for <...> strings. All readers share one pushback
 * stream. word returns the byte that ended it to that stream, so the next call starts at that
 * byte.
 */
package com.solvalio.pdf.stream;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PDFName;
import com.solvalio.pdf.objects.PDFNumber;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.objects.PdfBoolean;
import com.solvalio.pdf.objects.PdfInteger;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfToken;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

/**
 * Reads PostScript-like streams (CMaps) one token at a time: strings, names and numbers as PDF
 * objects, any other word (operators, brackets, dictionary marks) as a PdfToken. The end of the
 * data is a PdfBoolean.
 */
public class PdfTokenizer {
	private PushbackInputStream in;

	public PdfTokenizer(InputStream in) {
		this.in = new PushbackInputStream(in, 2);
	}

	private static boolean isDelimiter(int c) {
		return c == '(' || c == ')' || c == '<' || c == '>' || c == '[' || c == ']' || c == '{' || c == '}' || c == '/' || c == '%';
	}

	private static boolean isWhite(int c) {
		return c == ' ' || c == '\t' || c == '\r' || c == '\n' || c == '\f' || c == 0;
	}

	public PdfObject nextObject() throws PDFException {
		try {
			int c = in.read();
			// A comment runs to the line break; the inner loop stops on the break and the outer
			// read steps past it, so comments and whitespace may alternate any number of times.
			while (c >= 0 && (isWhite(c) || c == '%')) {
				if (c == '%') {
					while (c >= 0 && c != '\n' && c != '\r') {
						c = in.read();
					}
				}
				c = in.read();
			}
			if (c < 0) {
				// End of data comes back as a false PdfBoolean, not null, so callers must test for
				// that object to stop reading.
				return new PdfBoolean(false);
			}
			if (c == '/') {
				// word(-1) starts with an empty buffer, so the slash is not part of the name:
				// "/Registry" gives the name "Registry", and a lone "/" gives an empty name.
				return new PDFName(word(-1));
			}
			if (c == '(') {
				return new PDFString(literal());
			}
			if (c == '<') {
				int d = in.read();
				if (d == '<') {
					return new PdfToken("<<");
				}
				// A single '<' opens a hex string, so the byte read to check for "<<" is pushed
				// back for hex to read.
				in.unread(d);
				return new PDFString(hex());
			}
			if (c == '>') {
				int d = in.read();
				if (d != '>') {
					in.unread(d);
				}
				// Any '>' seen here, single or doubled, becomes the ">>" token.
				return new PdfToken(">>");
			}
			if (isDelimiter(c)) {
				return new PdfToken(String.valueOf((char) c));
			}
			String w = word(c);
			if (w.matches("[+-]?\\d+")) {
				return new PdfInteger(Integer.parseInt(w));
			}
			// A real needs a dot: "3." and ".5" match, but "1e5" matches neither pattern and falls
			// through to a plain token.
			if (w.matches("[+-]?(\\d+\\.\\d*|\\.\\d+)")) {
				return new PDFNumber(Double.parseDouble(w));
			}
			return new PdfToken(w);
		} catch (IOException e) {
			throw new PDFException(e.getMessage(), e);
		}
	}

	private String word(int first) throws IOException {
		StringBuffer sb = new StringBuffer();
		if (first >= 0) {
			sb.append((char) first);
		}
		int c = in.read();
		while (c >= 0 && !isWhite(c) && !isDelimiter(c)) {
			sb.append((char) c);
			c = in.read();
		}
		// The whitespace or delimiter that ended the word is pushed back so the next call sees it,
		// e.g. the "]" in "0 1]".
		if (c >= 0) {
			in.unread(c);
		}
		return sb.toString();
	}

	private byte[] hex() throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int hi = -1;
		int c = in.read();
		while (c >= 0 && c != '>') {
			// Bytes that are not hex digits, such as whitespace, are ignored; digits pair up high
			// then low, so "<4 1>" gives the byte 0x41.
			int d = Character.digit((char) c, 16);
			if (d >= 0) {
				if (hi < 0) {
					hi = d;
				} else {
					b.write(hi * 16 + d);
					hi = -1;
				}
			}
			c = in.read();
		}
		if (hi >= 0) {
			// An odd digit count pads the last digit with a zero low half: "<A>" gives 0xA0.
			b.write(hi * 16);
		}
		return b.toByteArray();
	}

	private byte[] literal() throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int depth = 1;
		int c = in.read();
		while (c >= 0) {
			if (c == '\\') {
				c = in.read();
				// The index into "nrtbf" picks the control character at the same index in the
				// second string, e.g. "\t" gives a tab.
				int v = "nrtbf".indexOf(c);
				if (v >= 0) {
					b.write("\n\r\t\b\f".charAt(v));
				} else if (c >= '0' && c <= '7') {
					// Up to three octal digits: "\101" gives 65; the first non-octal byte is
					// pushed back and read as normal text.
					int n = c - '0';
					for (int i = 0; i < 2; i++) {
						int d = in.read();
						if (d < '0' || d > '7') {
							in.unread(d);
							break;
						}
						n = n * 8 + d - '0';
					}
					b.write(n);
				} else if (c != '\r' && c != '\n' && c >= 0) {
					b.write(c);
				}
			} else {
				// Unescaped parentheses nest: "(a(b)c)" gives "a(b)c". Only the closing
				// parenthesis that brings depth to zero ends the string, and it is not written.
				if (c == '(') {
					depth++;
				} else if (c == ')' && --depth == 0) {
					break;
				}
				b.write(c);
			}
			c = in.read();
		}
		return b.toByteArray();
	}
}
