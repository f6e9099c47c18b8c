package com.solvalio.pdf.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvalio.pdf.objects.PDFDictionary;
import com.solvalio.pdf.objects.PDFName;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.stream.CountingOutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class FdfDocumentTest {
	@Test
	void writesAndReadsBack() throws Exception {
		FdfDocument doc = new FdfDocument();
		PDFDictionary annot = new PDFDictionary();
		annot.put("Subtype", new PDFName("Text"));
		annot.put("Contents", new PDFString("Note"));
		PdfArray annots = new PdfArray();
		annots.addElement(doc.addObject(annot));
		PDFDictionary fdf = new PDFDictionary();
		fdf.put("Annots", annots);
		PDFDictionary catalog = new PDFDictionary();
		catalog.put("FDF", doc.addObject(fdf));
		doc.getTrailer().put("Root", doc.addObject(catalog));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		doc.write(new CountingOutputStream(out));
		assertTrue(new String(out.toByteArray(), StandardCharsets.ISO_8859_1).startsWith("%FDF-1.2"));

		PDFDictionary trailer = new FdfDocument(new ByteArrayInputStream(out.toByteArray())).getTrailer();
		PDFDictionary read = (PDFDictionary) ((PDFDictionary) trailer.getObject("Root")).getObject("FDF");
		PDFDictionary note = (PDFDictionary) ((PdfArray) read.getObject("Annots")).getResolved(0);
		assertEquals("Note", ((PDFString) note.getObject("Contents")).getString());
	}
}
