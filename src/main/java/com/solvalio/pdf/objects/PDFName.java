/*
 * Represents a PDF name object holding a string. equals, hashCode and equalsValue compare the text
 * case-sensitively, while isNamed and its aliases compare it ignoring case. Both writeName
 * overloads write a slash, then each character in turn, and replace delimiters, whitespace,
 * percent and number signs with a # escape of two hex digits.
 */
package com.solvalio.pdf.objects;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.encryption.StandardSecurityHandler;
import com.solvalio.pdf.stream.CountingOutputStream;
import com.solvalio.pdf.stream.ObjectUtils;
import com.solvalio.xml.PropertyNode;

import java.io.IOException;

public class PDFName extends PdfObject {
	private String value;

	public PDFName(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	public boolean equals(Object o) {
		if (o != null && o instanceof PDFName)
			return value.equals(((PDFName) o).value);

		return false;
	}

	public int hashCode() {
		return value.hashCode();
	}

	public String toString() {
		return value;
	}

	public String getName() {
		return value;
	}

	public void writeTo(CountingOutputStream os, StandardSecurityHandler sh, int objNum, int genNum) throws IOException, PDFException {
		writeName(os, value);
	}

	public static void writeName(CountingOutputStream os, String name) throws IOException {
		os.write('/');
		for (int k = 0; k < name.length(); k++) {
			char c = name.charAt(k);
			switch (c) {
			case '{':
			case '}':
			case '[':
			case ']':
			case '(':
			case ')':
			case ' ':
			case '\r':
			case '\n':
			case '\t':
			case '%':
			case '#':
			case '<':
			case '>':
			case '/':
				// For example, a space becomes #20 and '#' becomes #23, so the name "A B" is
				// written as /A#20B.
				os.writeString(String.format("#%02X", (int) c));
				break;
			default:
				// Every other character, including one outside ASCII, goes to write without
				// escaping.
				os.write(c);
				break;
			}
		}
	}

	public void writeContent(ContentStream os) {
		writeName(os, getValue());
	}

	/**
	 * Same escaping as the stream overload, written to a ContentStream through writeByte.
	 */
	public static void writeName(ContentStream os, String name) {
		os.writeByte('/');
		for (int k = 0; k < name.length(); k++) {
			char c = name.charAt(k);
			switch (c) {
			case '{':
			case '}':
			case '[':
			case ']':
			case '(':
			case ')':
			case ' ':
			case '\r':
			case '\n':
			case '\t':
			case '%':
			case '#':
			case '<':
			case '>':
			case '/':
				os.writeString(String.format("#%02X", (int) c));
				break;
			default:
				os.writeByte(c);
				break;
			}
		}
	}

	/**
	 * Case-insensitive, unlike equals and equalsValue; is, matches and matchesName all forward
	 * here.
	 */
	public boolean isNamed(String str) {
		return ObjectUtils.equalsIgnoreCase(value, str);
	}

	public boolean is(String str) {
		return isNamed(str);
	}

	public boolean matches(String str) {
		return isNamed(str);
	}

	public boolean matchesName(String str) {
		return isNamed(str);
	}

	public boolean equalsValue(PdfObject obj) {
		if (obj instanceof PDFName) {
			return value.equals(((PDFName) obj).value);
		}

		return false;
	}

	public PropertyNode toTree(String key) throws PDFException {
	    PropertyNode tree = new PropertyNode("NAME");
	    tree.setAttribute("KEY", key);
	    tree.setAttribute("VAL", value);
	    return tree;
	}
}
