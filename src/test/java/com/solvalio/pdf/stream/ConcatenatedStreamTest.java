package com.solvalio.pdf.stream;

import static org.junit.jupiter.api.Assertions.*;

import com.solvalio.pdf.objects.PdfStream;

import java.util.Vector;

import org.junit.jupiter.api.Test;

class ConcatenatedStreamTest {
	private static PdfStream stream(String s) throws Exception {
		PdfStream p = new PdfStream();
		p.setDeflatedData(s.getBytes());
		return p;
	}

	@Test
	void streamsAreReadInOrderWithANewlineBetweenThem() throws Exception {
		Vector v = new Vector();
		v.add(stream("0 0 m"));
		v.add("not a stream");
		v.add(stream(""));
		v.add(stream("10 10 l S"));
		assertEquals("0 0 m\n\n10 10 l S", new String(new ContentInputStream(new ConcatenatedStream(v)).readAllBytes()));
		assertEquals(-1, new ConcatenatedStream(new Vector()).read());
	}
}
