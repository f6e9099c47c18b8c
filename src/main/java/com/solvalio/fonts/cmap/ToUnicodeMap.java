/*
 * Builds a table from character codes to Unicode text out of the bytes of a ToUnicode CMap. Both
 * constructors gather all the bytes and hand them to parse. parse turns the bytes into tokens with
 * tokenize, then walks the bfchar and bfrange blocks and stores each code's text through put.
 * lookup reads that table. A code's key is the big-endian value of its hex bytes.
 */
package com.solvalio.fonts.cmap;

import com.solvalio.fonts.cmap.encoding.GlyphNames;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PdfStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A ToUnicode CMap: codes (bfchar, bfrange) to Unicode text.
 */
public class ToUnicodeMap {
	private Hashtable map = new Hashtable();

	public ToUnicodeMap(PdfStream stream) throws PDFException {
		parse(stream.getDecodedBytes());
	}

	public ToUnicodeMap(InputStream in) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		// Reads until read returns no more bytes, then closes the caller's stream.
		while ((n = in.read(buf)) > 0) {
			bos.write(buf, 0, n);
		}
		in.close();
		parse(bos.toByteArray());
	}

	/** The text of a code, or null. */
	public String lookup(int code) {
		return (String) map.get(Integer.valueOf(code));
	}

	private void parse(byte[] data) {
		Vector tokens = tokenize(data);
		int i = 0;
		while (i < tokens.size()) {
			Object t = tokens.get(i++);
			if ("beginbfchar".equals(t)) {
				// The i + 1 bound stops a truncated block from reading past the tokens; a non-hex
				// source is skipped together with its destination.
				while (i + 1 < tokens.size() && !"endbfchar".equals(tokens.get(i))) {
					Object src = tokens.get(i++);
					Object dst = tokens.get(i++);
					if (src instanceof byte[]) {
						put(code((byte[]) src), text(dst));
					}
				}
			} else if ("beginbfrange".equals(t)) {
				while (i + 2 < tokens.size() && !"endbfrange".equals(tokens.get(i))) {
					Object lo = tokens.get(i++);
					Object hi = tokens.get(i++);
					Object dst = tokens.get(i++);
					if (!(lo instanceof byte[]) || !(hi instanceof byte[])) {
						continue;
					}
					int first = code((byte[]) lo), last = code((byte[]) hi);
					// Ranges of more than 65536 codes are skipped; when last is below first,
					// neither loop runs.
					if (last - first > 0xFFFF) {
						continue;
					}
					if (dst instanceof Vector) {
						Vector v = (Vector) dst;
						// The map stops at the shorter of the array and the range, so
						// <01><03>[<0041><0042>] maps only codes 1 and 2.
						for (int j = 0; j < v.size() && first + j <= last; j++) {
							put(first + j, text(v.get(j)));
						}
					} else if (dst instanceof byte[]) {
						// Cloned so the token is left unchanged; <10><12><0041> maps 0x10, 0x11
						// and 0x12 to "A", "B" and "C"; the last byte wraps at 0xFF without
						// carrying.
						byte[] d = (byte[]) ((byte[]) dst).clone();
						for (int c = first; c <= last; c++) {
							put(c, text(d));
							d = (byte[]) d.clone();
							// the last byte counts up within the range
							d[d.length - 1]++;
						}
					}
				}
			}
		}
	}

	/**
	 * Null text adds nothing; a later entry for the same code replaces the earlier one.
	 */
	private void put(int code, String text) {
		if (text != null) {
			map.put(Integer.valueOf(code), text);
		}
	}

	private static int code(byte[] b) {
		int c = 0;
		for (int i = 0; i < b.length; i++) {
			// <01 02> gives 0x0102; beyond four bytes the high bytes shift out.
			c = (c << 8) | (b[i] & 0xFF);
		}
		return c;
	}

	private static String text(Object dst) {
		if (dst instanceof byte[]) {
			byte[] b = (byte[]) dst;
			// A single byte is read as Latin-1; longer strings are read as 16-bit big-endian units
			// with an odd trailing byte dropped, so <00410042> gives "AB".
			if (b.length == 1) {
				return String.valueOf((char) (b[0] & 0xFF));
			}
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i + 1 < b.length; i += 2) {
				sb.append((char) (((b[i] & 0xFF) << 8) | (b[i + 1] & 0xFF)));
			}
			return sb.toString();
		} else if (dst instanceof String && ((String) dst).startsWith("/")) {
			Integer u = GlyphNames.find(((String) dst).substring(1));
			return u == null ? null : new String(Character.toChars(u.intValue()));
		}
		return null;
	}

	/**
	 * Hex strings become byte[], arrays Vector, names "/name", anything else its keyword text.
	 */
	private static Vector tokenize(byte[] data) {
		Vector out = new Vector();
		Vector stack = new Vector();
		Vector cur = out;
		int i = 0;
		while (i < data.length) {
			char c = (char) (data[i] & 0xFF);
			if (c == '%') {
				while (i < data.length && data[i] != '\n' && data[i] != '\r') {
					i++;
				}
			} else if (c == '<' && i + 1 < data.length && data[i + 1] == '<') {
				i += 2;
			} else if (c == '>' && i + 1 < data.length && data[i + 1] == '>') {
				i += 2;
			} else if (c == '<') {
				ByteArrayOutputStream b = new ByteArrayOutputStream();
				int hi = -1;
				// Non-hex characters are ignored, and an odd last digit is padded with zero, so
				// <4> gives 0x40.
				for (i++; i < data.length && data[i] != '>'; i++) {
					int d = Character.digit((char) data[i], 16);
					if (d < 0) {
						continue;
					}
					if (hi < 0) {
						hi = d;
					} else {
						b.write(hi * 16 + d);
						hi = -1;
					}
				}
				if (hi >= 0) {
					b.write(hi * 16);
				}
				i++;
				cur.add(b.toByteArray());
			} else if (c == '[') {
				Vector v = new Vector();
				cur.add(v);
				stack.add(cur);
				cur = v;
				i++;
			} else if (c == ']') {
				if (!stack.isEmpty()) {
					cur = (Vector) stack.remove(stack.size() - 1);
				}
				i++;
			} else if (c == '(') {
				// Literal strings are skipped with nesting and escapes and leave "" so that pairs
				// stay aligned; text gives null for "", so nothing is mapped.
				int depth = 1;
				for (i++; i < data.length && depth > 0; i++) {
					if (data[i] == '\\') {
						i++;
					} else if (data[i] == '(') {
						depth++;
					} else if (data[i] == ')') {
						depth--;
					}
				}
				cur.add("");
			} else if (Character.isWhitespace(c) || c == '{' || c == '}' || c == '>') {
				i++;
			} else {
				int start = i;
				for (i++; i < data.length; i++) {
					char d = (char) (data[i] & 0xFF);
					// A leading '/' is not checked, so names keep their slash, which text relies
					// on.
					if (Character.isWhitespace(d) || "<>[]()/%{}".indexOf(d) >= 0) {
						break;
					}
				}
				cur.add(new String(data, start, i - start, java.nio.charset.StandardCharsets.ISO_8859_1));
			}
		}
		return out;
	}
}
