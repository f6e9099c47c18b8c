/*
 * Checks that PdfStream decodes each standard filter the same way through getDecodedBytes and
 * getDecodedStream. Also covered are PNG and TIFF predictors, filter arrays applied in order,
 * refusal of corrupt or unknown input, and PDFDictionary writing PDF syntax with a byte count that
 * matches the text.
 */
package com.solvalio.pdf.objects;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.zip.Deflater;

import org.junit.jupiter.api.Test;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.document.ObjectStore;
import com.solvalio.pdf.stream.CountingOutputStream;

class PdfStreamTest {
	/**
	 * Runs a single deflate call into a buffer 64 bytes larger than the input, enough for the
	 * short inputs here. The result is then trimmed to the byte count deflate reports.
	 */
	static byte[] deflate(byte[] data) {
		Deflater d = new Deflater();
		d.setInput(data);
		d.finish();
		byte[] buf = new byte[data.length + 64];
		byte[] res = new byte[d.deflate(buf)];
		System.arraycopy(buf, 0, res, 0, res.length);
		return res;
	}

	/**
	 * Filter and DecodeParms are set only when given, so a null filter leaves the raw bytes as the
	 * decoded data.
	 */
	static PdfStream stream(byte[] raw, PdfObject filter, PDFDictionary parms) {
		PdfStream s = new PdfStream();
		s.setRawData(raw);
		if (filter != null)
			s.put("Filter", filter);
		if (parms != null)
			s.put("DecodeParms", parms);
		return s;
	}

	/**
	 * Decodes through the byte and the stream path, which must agree.
	 */
	static byte[] decoded(byte[] raw, String filter) throws Exception {
		// Two separate streams are built so neither decode path sees state the other left behind.
		// The filter name becomes the failure message.
		byte[] bytes = stream(raw, new PDFName(filter), null).getDecodedBytes();
		assertArrayEquals(bytes, stream(raw, new PDFName(filter), null).getDecodedStream().readAllBytes(), filter);
		return bytes;
	}

	static byte[] ascii(String s) {
		return s.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
	}

	@Test
	void decodesEachFilter() throws Exception {
		assertArrayEquals(ascii("Hello World"), decoded(deflate(ascii("Hello World")), "FlateDecode"));
		assertArrayEquals(ascii("Hello World"), decoded(ascii("87cURD]i,\"Ebo7~>"), "ASCII85Decode"));
		// A z stands for four zero bytes and the newline inside the data is skipped; A85 is the
		// short form of the filter name.
		assertArrayEquals(ascii("\0\0\0\0Hello World"), decoded(ascii("z87cUR\nD]i,\"Ebo7~>"), "A85"));
		// Whitespace may fall even between the two digits of a pair, and upper- and lower-case
		// digits both decode.
		assertArrayEquals(ascii("Hello"), decoded(ascii("48 65 6c6C6\n F>"), "AHx"));
		assertArrayEquals(ascii("A".repeat(600)), decoded(ascii("41".repeat(600) + ">"), "AHx")); // more than one 512-byte chunk
		// the LZW example of the PDF reference
		byte[] lzw = { (byte) 0x80, 0x0B, 0x60, 0x50, 0x22, 0x0C, 0x0C, (byte) 0x85, 0x01 };
		assertArrayEquals(ascii("-----A---B"), decoded(lzw, "LZWDecode"));
		// Length byte 2 copies the next 3 bytes literally, byte 254 repeats the following byte 257
		// - 254 = 3 times, and 128 ends the data.
		assertArrayEquals(ascii("abcxxx"), decoded(new byte[] { 2, 'a', 'b', 'c', (byte) 254, 'x', (byte) 128 }, "RunLengthDecode"));
	}

	@Test
	void flateWithPngPredictor() throws Exception {
		PDFDictionary parms = new PDFDictionary();
		// A predictor of 10 or more puts a filter-type byte in front of every row. With Columns 3
		// at one byte per column, each row is 1 + 3 bytes.
		parms.put("Predictor", new PdfInteger(12));
		parms.put("Columns", new PdfInteger(3));
		// rows "Sub" and "Up": 1 2 3 then 2 3 4
		byte[] rows = { 1, 1, 1, 1, 2, 1, 1, 1 };
		PdfStream s = stream(deflate(rows), new PDFName("FlateDecode"), parms);
		assertArrayEquals(new byte[] { 1, 2, 3, 2, 3, 4 }, s.getDecodedBytes());
		InputStream in = s.getDecodedStream();
		assertArrayEquals(new byte[] { 1, 2, 3, 2, 3, 4 }, in.readAllBytes());
		// rows "Paeth" and "Average"
		s = stream(deflate(new byte[] { 4, 1, 1, 1, 3, 0, 0, 0 }), new PDFName("FlateDecode"), parms);
		assertArrayEquals(new byte[] { 1, 2, 3, 0, 1, 2 }, s.getDecodedBytes());
		assertArrayEquals(new byte[] { 1, 2, 3, 0, 1, 2 }, s.getDecodedStream().readAllBytes());
		// TIFF predictor: each byte adds to the one before it in the row
		parms.put("Predictor", new PdfInteger(2));
		// TIFF rows carry no type byte, so each three-byte row restarts from its own first byte:
		// 5, 5+1, 6+1.
		s = stream(deflate(new byte[] { 1, 1, 1, 5, 1, 1 }), new PDFName("FlateDecode"), parms);
		assertArrayEquals(new byte[] { 1, 2, 3, 5, 6, 7 }, s.getDecodedBytes());
		assertArrayEquals(new byte[] { 1, 2, 3, 5, 6, 7 }, s.getDecodedStream().readAllBytes());
	}

	@Test
	void filterArrayDecodesInOrder() throws Exception {
		PdfArray filters = new PdfArray();
		filters.addElement(new PDFName("ASCIIHexDecode"));
		filters.addElement(new PDFName("FlateDecode"));
		StringBuffer hex = new StringBuffer();
		for (byte b : deflate(ascii("chained")))
			hex.append(String.format("%02x", b & 0xff));
		// Filters run in array order, first hex to bytes and then inflate.
		PdfStream s = stream(ascii(hex + ">"), filters, null);
		assertArrayEquals(ascii("chained"), s.getDecodedBytes());
		// getDecodedBytesFor returns the data as it enters the named filter, here the output of
		// the hex stage, which is the deflated bytes.
		assertArrayEquals(deflate(ascii("chained")), s.getDecodedBytesFor("FlateDecode"));
	}

	@Test
	void corruptStreams() throws Exception {
		// data that is no deflate stream at all is refused
		assertThrows(PDFException.class, () -> decoded(ascii("this is not deflated data"), "FlateDecode"));
		// a deflate stream cut short gives what could be inflated
		byte[] text = ascii("0123456789".repeat(50));
		byte[] full = deflate(text);
		// Half of a deflate stream still starts with valid blocks, so some text comes out. What
		// comes out must be an exact prefix of the original.
		byte[] cut = java.util.Arrays.copyOf(full, full.length / 2);
		byte[] part = decoded(cut, "FlateDecode");
		assertTrue(part.length > 0 && part.length < text.length);
		assertArrayEquals(java.util.Arrays.copyOf(text, part.length), part);
		// An unknown filter name is an error rather than a pass-through.
		assertThrows(PDFException.class, () -> decoded(ascii("x"), "NoSuchDecode"));
	}

	@Test
	void dictionaryWritesPdfSyntax() throws Exception {
		PDFDictionary d = new PDFDictionary();
		d.put("Title", new PDFString("a(b)\n"));
		d.put("Kind", new PDFName("A B"));
		d.put("Count", new PdfInteger(3));
		d.put("Scale", new PDFNumber(1.5));
		PdfArray a = new PdfArray();
		a.addElement(new PdfInteger(1));
		a.addElement(new PDFNumber(2.25));
		d.put("Box", a);
		d.put("Parent", new ObjectStore(null, 5).createReference(new PDFDictionary()));
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		CountingOutputStream os = new CountingOutputStream(bos);
		// Dictionary entries are written one per line between << and >>. Parentheses and newline
		// are escaped inside the string, the space in a name becomes #20, and the indirect object
		// is written as 5 0 R.
		d.writeTo(os, null, 1, 0);
		os.flush();
		String out = bos.toString("ISO-8859-1");
		assertTrue(out.startsWith("<<\n") && out.endsWith(">>"), out);
		for (String s : new String[] { "/Title (a\\(b\\)\\n)\n", "/Kind /A#20B\n", "/Count 3\n", "/Scale 1.5\n", "/Box [1 2.25]\n", "/Parent 5 0 R\n" })
			assertTrue(out.contains(s), s + " in " + out);
		// ISO-8859-1 maps each char to one byte, so the counted bytes must equal the string
		// length.
		assertEquals(out.length(), os.getCount());
	}
}
