package com.solvalio.document.image;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;

import org.junit.jupiter.api.Test;

import com.solvalio.document.io.EditableParser;
import com.solvalio.pdf.objects.PDFDictionary;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfReference;

class EditableDocumentInfoTest {
	@Test
	void valuesSetGoIntoAnIndirectInfoDictionaryOfTheTrailer() throws Exception {
		PDFDictionary trailer = new PDFDictionary();
		EditableDocumentInfo info = new EditableDocumentInfo(3, trailer, new EditableParser(new PdfArray()));
		assertNull(info.getProducer());
		Date created = new Date(1700000000000L);
		info.setCreationDate(created);
		info.setProducer("Producer \u00e9");
		assertTrue(trailer.getRawObject("Info") instanceof PdfReference);
		assertEquals("Producer \u00e9", ((PDFDictionary) trailer.getObject("Info")).getString("Producer"));
		assertEquals(created, info.getCreationDate());
		assertEquals(3, info.getPageCount());
	}
}
