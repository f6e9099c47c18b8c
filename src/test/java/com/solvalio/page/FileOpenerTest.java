package com.solvalio.page;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.solvalio.pdf.annot.ui.PdfStreamSource;
import com.solvalio.pdf.objects.PdfStream;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.zip.InflaterInputStream;

import org.junit.jupiter.api.Test;

class FileOpenerTest {
	@Test
	void embeddedStreamGivesSizeChecksumAndCompressedBytes() throws Exception {
		byte[] data = "attached file content, attached file content".getBytes(StandardCharsets.US_ASCII);
		PdfStream stream = new PdfStream();
		stream.setDeflatedData(data);
		FileOpener file = new FileOpener("a.txt", new PdfStreamSource(stream));
		assertEquals(data.length, file.getSize());
		assertArrayEquals(MessageDigest.getInstance("MD5").digest(data), file.getCheckSum());
		assertArrayEquals(data, new InflaterInputStream(new ByteArrayInputStream(file.getDeflatedContents())).readAllBytes());
		assertEquals(0, new FileOpener("b", new PdfStreamSource(null)).getSize());
	}
}
