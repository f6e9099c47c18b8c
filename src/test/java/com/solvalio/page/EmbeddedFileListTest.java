package com.solvalio.page;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvalio.document.io.EditableParser;
import com.solvalio.pdf.IEmbeddedFile;
import com.solvalio.pdf.objects.PDFDictionary;
import com.solvalio.pdf.source.FilePDFSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EmbeddedFileListTest {
	@TempDir
	File dir;

	static PDFDictionary catalog(EditableParser p) throws Exception {
		return (PDFDictionary) p.getTrailer().getObject("Root");
	}

	EditableParser save(EditableParser p, String name) throws Exception {
		File out = new File(dir, name);
		try (OutputStream os = new FileOutputStream(out)) {
			p.save(os);
		}
		return new EditableParser(new FilePDFSource(out.getPath()), null);
	}

	static String qpdf(String... args) throws Exception {
		String[] cmd = new String[args.length + 1];
		cmd[0] = "qpdf";
		System.arraycopy(args, 0, cmd, 1, args.length);
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		return new String(p.getInputStream().readAllBytes());
	}

	@Test
	void embedReadBackAndRemove() throws Exception {
		File in = new File(dir, "empty.pdf");
		qpdf("--empty", in.getPath());
		byte[] data = "embedded data\n".getBytes(StandardCharsets.US_ASCII);
		File attachment = new File(dir, "note.txt");
		Files.write(attachment.toPath(), data);

		EditableParser p = new EditableParser(new FilePDFSource(in.getPath()), null);
		new EmbeddedFileList(catalog(p)).addEmbeddedFile(p, attachment, catalog(p));
		EditableParser reread = save(p, "with.pdf");
		assertTrue(qpdf("--list-attachments", new File(dir, "with.pdf").getPath()).contains("note.txt"));

		EmbeddedFileList files = new EmbeddedFileList(catalog(reread));
		assertEquals(1, files.getFiles().size());
		IEmbeddedFile file = (IEmbeddedFile) files.getFiles().get(0);
		assertEquals("note.txt", file.getFileName());
		File copy = new File(dir, "copy.txt");
		file.saveFile(copy);
		assertArrayEquals(data, Files.readAllBytes(copy.toPath()));

		assertTrue(files.removeEmbeddedFile(file, catalog(reread)));
		assertEquals(0, new EmbeddedFileList(catalog(save(reread, "without.pdf"))).getFiles().size());
	}
}
