package com.solvalio.document.image;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.solvalio.document.io.EditableParser;
import com.solvalio.pdf.source.FilePDFSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Date;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EditableDocumentInfoTest {
	@TempDir
	File dir;

	@Test
	void infoWrittenIsReadBackAfterSave() throws Exception {
		File in = new File(dir, "empty.pdf");
		assertEquals(0, new ProcessBuilder("qpdf", "--empty", in.getPath()).start().waitFor());
		EditableParser parser = new EditableParser(new FilePDFSource(in.getPath()), null);
		EditableDocumentInfo info = new EditableDocumentInfo(0, parser.getTrailer(), parser);
		assertNull(info.getTitle());
		Date date = new Date(1700000000000L);
		info.setTitle("Title \u00e9");
		info.setAuthor("Someone");
		info.setAuthor(null);
		info.setCreationDate(date);
		File out = new File(dir, "out.pdf");
		try (OutputStream os = new FileOutputStream(out)) {
			parser.save(os);
		}
		EditableParser reread = new EditableParser(new FilePDFSource(out.getPath()), null);
		EditableDocumentInfo back = new EditableDocumentInfo(0, reread.getTrailer(), reread);
		assertEquals("Title \u00e9", back.getTitle());
		assertNull(back.getAuthor());
		assertEquals(date, back.getCreationDate());
	}
}
