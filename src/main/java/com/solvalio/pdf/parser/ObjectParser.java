/*
 * Tokenizes a content stream from a PeekInputStream without building arrays, dictionaries or
 * references, so callers assemble structures from the delimiter tokens themselves. parse skips
 * white space and comments, then chooses by the first byte. Words that are not true, false, null
 * or a valid number become operator tokens. An IOException is wrapped in a PDFException.
 */
package com.solvalio.pdf.parser;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PDFBoolean;
import com.solvalio.pdf.objects.PDFName;
import com.solvalio.pdf.objects.PDFNull;
import com.solvalio.pdf.objects.PDFNumber;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.objects.PdfBoolean;
import com.solvalio.pdf.objects.PdfInteger;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfToken;
import com.solvalio.pdf.stream.PeekInputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Reads the tokens of a content stream one at a time: numbers, strings, names, booleans and null
 * as objects; operators and the delimiters [ ] << >> { } as PdfToken. The end of the content is
 * a PdfBoolean.
 */
public class ObjectParser {

	public static PdfObject parse(PeekInputStream in) throws PDFException {
		try {
			int c = skipWhite(in);
			if (c < 0)
				return new PdfBoolean(false);
			switch (c) {
			case '/':
				in.read();
				return new PDFName(readName(in));
			case '(':
				in.read();
				return new PDFString(readLiteral(in));
			case '<':
				in.read();
				if (in.peek() == '<') {
					in.read();
					return new PdfToken("<<");
				}
				return new PDFString(readHex(in), PDFString.FORMAT_HEX);
			case '>':
				in.read();
				// A single > is also returned as >>.
				if (in.peek() == '>')
					in.read();
				return new PdfToken(">>");
			case '[': case ']': case '{': case '}':
				in.read();
				return new PdfToken(String.valueOf((char) c));
			case ')':
				in.read();
				// A stray ) has no token of its own and is skipped by recursing.
				return parse(in);
			default:
			}
			String word = readWord(in);
			if (word.equals("true") || word.equals("false"))
				return new PDFBoolean(word.equals("true"));
			if (word.equals("null"))
				return new PDFNull();
			char first = word.charAt(0);
			// Number-like words that fail to parse, such as - or 1.2.3, fall through and become
			// operator tokens.
			if (Character.isDigit(first) || first == '-' || first == '+' || first == '.') {
				PdfObject n = toNumber(word);
				if (n != null)
					return n;
			}
			return new PdfToken(word);
		} catch (IOException ex) {
			throw new PDFException("Error reading content stream", ex);
		}
	}

	private static int skipWhite(PeekInputStream in) throws IOException {
		int c;
		while ((c = in.peek()) >= 0) {
			if (c == '%') {
				// Reads through the CR or LF ending the comment, then the outer loop looks at the
				// next byte.
				while (c >= 0 && c != '\r' && c != '\n')
					c = in.read();
			} else if (CharTypes.TYPES[c] == 1) {
				in.read();
			} else {
				break;
			}
		}
		return c;
	}

	/**
	 * A run of regular characters; a lone delimiter the switch above does not take is a word of
	 * its own, so the parser always moves on.
	 */
	private static String readWord(PeekInputStream in) throws IOException {
		StringBuffer sb = new StringBuffer();
		int c;
		while ((c = in.peek()) >= 0 && CharTypes.TYPES[c] == 0) {
			sb.append((char) c);
			in.read();
		}
		if (sb.length() == 0)
			sb.append((char) in.read());
		return sb.toString();
	}

	private static PdfObject toNumber(String word) {
		try {
			if (word.indexOf('.') < 0) {
				// A leading + is removed first. 42 gives PdfInteger 42, 3000000000 does not fit an
				// int and gives a PDFNumber, and a value past the long range throws and yields
				// null.
				long v = Long.parseLong(word.startsWith("+") ? word.substring(1) : word);
				if (v >= Integer.MIN_VALUE && v <= Integer.MAX_VALUE)
					return new PdfInteger((int) v);
				return new PDFNumber(v);
			}
			return new PDFNumber(Double.parseDouble(word));
		} catch (NumberFormatException ex) {
			return null;
		}
	}

	private static String readName(PeekInputStream in) throws IOException {
		StringBuffer sb = new StringBuffer();
		int c;
		while ((c = in.peek()) >= 0 && CharTypes.TYPES[c] == 0) {
			in.read();
			if (c == '#') {
				// #20 becomes a space. A # with one hex digit then a non-hex byte is written back,
				// the digit through Character.forDigit in lower case, so #Az reads as #az; a #
				// with no hex digit after it stays a plain #.
				int h1 = Character.digit(in.peek(), 16);
				if (h1 >= 0) {
					in.read();
					int h2 = Character.digit(in.peek(), 16);
					if (h2 >= 0) {
						in.read();
						sb.append((char) (h1 * 16 + h2));
						continue;
					}
					sb.append('#').append(Character.forDigit(h1, 16));
					continue;
				}
			}
			sb.append((char) c);
		}
		return sb.toString();
	}

	private static byte[] readLiteral(PeekInputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int depth = 1;
		int c;
		while ((c = in.read()) >= 0) {
			// The string ends at the ) that brings depth to zero or at end of input; unlike Lexer,
			// a bare CR is kept as it is.
			if (c == '(') {
				depth++;
			} else if (c == ')') {
				if (--depth == 0)
					break;
			} else if (c == '\\') {
				c = in.read();
				switch (c) {
				case 'n': c = '\n'; break;
				case 'r': c = '\r'; break;
				case 't': c = '\t'; break;
				case 'b': c = '\b'; break;
				case 'f': c = '\f'; break;
				// A backslash before a line end is a continuation and writes nothing.
				case '\r':
					if (in.peek() == '\n')
						in.read();
					continue;
				case '\n':
					continue;
				default:
					// Up to three octal digits, masked to a byte: \101 gives A, and \777 gives
					// 0xFF.
					if (c >= '0' && c <= '7') {
						int v = c - '0';
						for (int i = 0; i < 2 && in.peek() >= '0' && in.peek() <= '7'; i++)
							v = v * 8 + (in.read() - '0');
						c = v & 0xFF;
					}
				}
				if (c < 0)
					break;
			}
			out.write(c);
		}
		return out.toByteArray();
	}

	private static byte[] readHex(PeekInputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int c, high = -1;
		while ((c = in.read()) >= 0 && c != '>') {
			int d = Character.digit(c, 16);
			if (d < 0)
				continue;
			if (high < 0) {
				high = d;
			} else {
				out.write(high * 16 + d);
				high = -1;
			}
		}
		// An odd last digit is padded with 0, so <ABC> gives AB C0.
		if (high >= 0)
			out.write(high * 16);
		return out.toByteArray();
	}
}
