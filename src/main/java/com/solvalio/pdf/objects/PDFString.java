/*
 * Holds a PDF string as raw bytes and converts between those bytes and Java text, using the
 * default font encoder or, when that returns null, UTF-16BE behind an FE FF prefix. getName checks
 * for that prefix before falling back to the encoder, and getString, getText, stringValue and
 * getValue all return its result. writeTo encrypts a copy when a handler and object number are
 * given, then emits the literal or hex form chosen by format. writeContent and writeChars always
 * emit escaped literals. setContext decrypts the stored bytes in place after reading.
 */
package com.solvalio.pdf.objects;

import com.solvalio.fonts.cmap.encoding.FontEncoderBase;
import com.solvalio.fonts.cmap.encoding.FontEncoders;
import com.solvalio.xml.PropertyNode;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.encryption.StandardSecurityHandler;
import com.solvalio.pdf.stream.CountingOutputStream;
import com.solvalio.pdf.stream.ObjectUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class PDFString extends PdfObject {

    /**
     * One shared encoder both encodes text in the String constructor and decodes non-prefixed
     * bytes in getName.
     */
    private static final FontEncoderBase DEFAULT_CODEC = FontEncoders.getDefault();

    private byte[] bytes;
    private FontEncoderBase codec = DEFAULT_CODEC;

    public final static int FORMAT_LITERAL = 0;
    public final static int FORMAT_HEX = 1;
    /**
     * Format only affects writeTo; writeContent ignores it.
     */
    private int format = FORMAT_LITERAL;

    public PDFString(byte[] bytes) {
	this.bytes = bytes;
    }

    public PDFString(byte[] bytes, int format) {
	this.bytes = bytes;
	this.format = format;
    }

    public PDFString(String str) {
	if (str != null) {
	    bytes = DEFAULT_CODEC.encode(str, true);
	    if (bytes == null) {
		// Fallback when the encoder returns null: "Ab" becomes FE FF 00 41 00 62, which is 2*2+2 =
		// 6 bytes; a null string gives an empty array instead.
		bytes = new byte[str.length() * 2 + 2];
		bytes[0] = (byte) 0xFE;
		bytes[1] = (byte) 0xFF;
		for (int i = 0; i < str.length(); i++) {
		    bytes[i * 2 + 2] = (byte) (str.charAt(i) >> 8);
		    bytes[i * 2 + 3] = (byte) (str.charAt(i) & 0xFF);
		}
	    }
	} else {
	    bytes = new byte[0];
	}
    }

    public PDFString(String str, int format) {
	this(str);
	this.format = format;
    }

    public String getString() {
	return getName();
    }

    public String getText() {
	return getName();
    }

    public String stringValue() {
	return getName();
    }

    public String getValue() {
	return getName();
    }

    public static char[] toChars(byte[] b) {
	return bytesToChars(b);
    }

    public static byte[] encodeBytes(byte[] bytes, boolean writeBoundaryCharacters, boolean writeAsHex) {
	return escapeBytes(bytes, writeBoundaryCharacters, writeAsHex);
    }

    public static char[] bytesToChars(byte[] b) {
	char[] ret = new char[b.length];
	for (int i = 0; i < b.length; i++) {
	    // Masking keeps bytes 0x80 to 0xFF positive, so byte 0xE9 becomes char 0xE9 and not a
	    // negative value.
	    ret[i] = (char) (b[i] & 0xFF);
	}

	return ret;
    }

    public static byte[] stringToBytes(String s) {
	// Each char is cut to its low byte, so this reverses bytesToChars only for chars up to 0xFF.
	byte[] res = new byte[s.length()];
	for (int i = 0; i < s.length(); i++)
	    res[i] = (byte) s.charAt(i);
	return res;
    }

    public char[] getChars() {
	return bytesToChars(bytes);
    }

    public String getName() {
	// With the FE FF prefix, the rest is read as big-endian pairs, and integer division drops an
	// odd trailing byte: 5 bytes give (5-2)/2 = 1 char.
	if (bytes.length > 1 && bytes[0] == (byte) 0xfe && bytes[1] == (byte) 0xff) {
	    char[] ch = new char[(bytes.length - 2) / 2];
	    for (int i = 0; i < ch.length; i++) {
		ch[i] = (char) (((bytes[i * 2 + 2] & 0xFF) << 8) + (bytes[i * 2 + 3] & 0xFF));
	    }
	    return new String(ch);
	} else {
	    return new String(codec.decode(bytes));
	}
    }

    public byte[] getBytes() {
	return bytes;
    }

    public void writeTo(CountingOutputStream os, StandardSecurityHandler standardSecurityHandler, int writingObjectNumber, int writingGeneration)
	    throws IOException, PDFException {
	byte[] tbuf = bytes;
	// Encryption runs only with a handler and an object number other than -1, and it works on a
	// copy, so the stored bytes stay unencrypted.
	if (standardSecurityHandler != null && writingObjectNumber != -1) {
	    tbuf = standardSecurityHandler.getStringHandler().transformBytes(writingObjectNumber, writingGeneration, bytes);
	}
	if (format == FORMAT_LITERAL) {
	    os.write('(');
	    int c;
	    for (int i = 0; i < tbuf.length; i++) {
		c = tbuf[i] & 255;
		if (c == '(' || c == ')' || c == '\\') {
		    os.write('\\');
		    os.write(c);
		} else if (c == '\n')
		    os.writeString("\\n");
		else if (c == '\r')
		    os.writeString("\\r");
		else if (c == '\t')
		    os.writeString("\\t");
		else if (c == '\b')
		    os.writeString("\\b");
		else if (c == '\f')
		    os.writeString("\\f");
		else
		    os.write(c);
	    }
	    os.write(')');
	} else {
	    os.write('<');
	    int ch;
	    for (int i = 0; i < tbuf.length; i++) {
		ch = 255 & tbuf[i];
		// Integer.toHexString adds no leading zero, so bytes below 16 get one: 0x0A is written as
		// 0a, while 0xAB is written as ab.
		if (ch < 16) {
		    os.write('0');
		    os.writeString(Integer.toHexString(ch));
		} else
		    os.writeString(Integer.toHexString(ch));
	    }
	    os.write('>');
	}
    }

    public String toHexString(boolean writeOutsideCharacter) {
	int ch;
	StringBuffer buff = new StringBuffer();
	if (writeOutsideCharacter) {
	    buff.append('<');
	}
	for (int i = 0; i < bytes.length; i++) {
	    ch = 255 & bytes[i];
	    // Every byte becomes exactly two digits from the lookup table, taken from the stored bytes
	    // with no encryption.
	    buff.append(ObjectUtils.HEX_DIGITS[(ch & 0xF0) >> 4]);
	    buff.append(ObjectUtils.HEX_DIGITS[ch & 0x0F]);
	}
	if (writeOutsideCharacter) {
	    buff.append('>');
	}
	return buff.toString();
    }

    /**
     * Function to determine whether a byte should be escaped when writing a PDF
     * string.
     */
    public static boolean needsEscape(byte cs) {
	// The set matches the bytes that writeTo and escapeBytes escape with a backslash.
	return ((cs & 255) == '(' || (cs & 255) == ')' || (cs & 255) == '\\' || (cs & 255) == '\n' || (cs & 255) == '\r' || (cs & 255) == '\t'
		|| (cs & 255) == '\b' || (cs & 255) == '\f');
    }

    public static byte[] escapeBytes(byte[] bytes, boolean writeBoundaryCharacters, boolean writeAsHex) {
	int c;
	ByteArrayOutputStream boas = new ByteArrayOutputStream();
	if (writeBoundaryCharacters) {
	    if (writeAsHex)
		boas.write('<');
	    else
		boas.write('(');
	}
	// Null input yields only the delimiters when they are requested, such as () or <>, and
	// otherwise an empty array.
	if (bytes != null) {
	    if (writeAsHex) {
		int b, c1, c2;
		for (int i = 0; i < bytes.length; i++) {
		    b = 255 & bytes[i];
		    c1 = b >> 4;
		    c2 = b & 0x0f;

		    boas.write(ObjectUtils.HEX_DIGITS[c1]);
		    boas.write(ObjectUtils.HEX_DIGITS[c2]);
		}
	    } else {
		for (int i = 0; i < bytes.length; i++) {
		    c = bytes[i] & 255;
		    if (c == '(' || c == ')' || c == '\\') {
			boas.write('\\');
			boas.write(c);
		    } else if (c == '\n') {
			boas.write('\\');
			boas.write('n');
		    } else if (c == '\r') {
			boas.write('\\');
			boas.write('r');
		    } else if (c == '\t') {
			boas.write('\\');
			boas.write('t');
		    } else if (c == '\b') {
			boas.write('\\');
			boas.write('b');
		    } else if (c == '\f') {
			boas.write('\\');
			boas.write('f');
		    } else
			boas.write(c);
		}
	    }
	}
	if (writeBoundaryCharacters) {
	    if (writeAsHex)
		boas.write('>');
	    else
		boas.write(')');
	}
	return boas.toByteArray();
    }

    public void setContext(StandardSecurityHandler standardSecurityHandler, int readingObjectNumber, int readingGeneration) throws PDFException {
	// The stored bytes are replaced by their decrypted form, so calling this twice would decrypt
	// twice; unlike writeTo, the handler must not be null.
	bytes = standardSecurityHandler.getStringHandler().decryptBytes(readingObjectNumber, readingGeneration, bytes);
    }

    public void setFormat(int format) {
	this.format = format;
    }

    @Override
    public boolean equalsValue(PdfObject obj) {
	if (obj instanceof PDFString) {
	    return Arrays.equals(bytes, ((PDFString) obj).bytes);
	}
	return false;
    }

    /**
     * Compares the bytes of this string to the other string.
     */
    public int compareTo(PDFString str) {
	byte[] tb = str.bytes;
	// Java bytes are signed, so 0x80 to 0xFF sort below 0x00 to 0x7F: 0xE9 against 0x41 returns
	// -1. When one string is a prefix of the other, the shorter one sorts first.
	for (int i = 0, len = Math.min(bytes.length, tb.length); i < len; i++) {
	    if (bytes[i] < tb[i])
		return -1;
	    if (bytes[i] > tb[i])
		return 1;
	}
	if (bytes.length < tb.length)
	    return -1;
	if (bytes.length > tb.length)
	    return 1;
	return 0;
    }

    public static void writeChars(ContentStream buffer, char[] bytes) {
	buffer.writeByte('(');
	int c;
	for (int i = 0; i < bytes.length; i++) {
	    // Only the low 8 bits of each char are kept, so U+0128 is written as 0x28 and escaped as
	    // \(.
	    c = (bytes[i] & 255);
	    if (c == '(' || c == ')' || c == '\\') {
		buffer.writeByte('\\');
		buffer.writeByte(c);
	    } else if (c == '\n')
		buffer.writeString("\\n"); //$NON-NLS-1$
	    else if (c == '\r')
		buffer.writeString("\\r"); //$NON-NLS-1$
	    else if (c == '\t')
		buffer.writeString("\\t"); //$NON-NLS-1$
	    else if (c == '\b')
		buffer.writeString("\\b"); //$NON-NLS-1$
	    else if (c == '\f')
		buffer.writeString("\\f"); //$NON-NLS-1$
	    else
		buffer.writeByte(c);
	}
	buffer.writeByte(')');
    }

    @Override
    public void writeContent(ContentStream buffer) {
	// The stored bytes are written as an escaped literal, with no encryption and whatever the
	// format.
	buffer.writeByte('(');
	int c;
	for (int i = 0; i < bytes.length; i++) {
	    c = (bytes[i] & 255);
	    if (c == '(' || c == ')' || c == '\\') {
		buffer.writeByte('\\');
		buffer.writeByte(c);
	    } else if (c == '\n')
		buffer.writeString("\\n"); //$NON-NLS-1$
	    else if (c == '\r')
		buffer.writeString("\\r"); //$NON-NLS-1$
	    else if (c == '\t')
		buffer.writeString("\\t"); //$NON-NLS-1$
	    else if (c == '\b')
		buffer.writeString("\\b"); //$NON-NLS-1$
	    else if (c == '\f')
		buffer.writeString("\\f"); //$NON-NLS-1$
	    else
		buffer.writeByte(c);
	}
	buffer.writeByte(')');
    }

    @Override
    public PropertyNode toTree(String key) throws PDFException {
	PropertyNode n = new PropertyNode("STRING");
	n.setAttribute("KEY", key);
	// The encoding attribute is always ASCII, while the text comes from getString, which may have
	// been decoded from UTF-16.
	n.setAttribute("ENCODING", "ASCII");
	n.setText(getString());
	return n;
    }
}
