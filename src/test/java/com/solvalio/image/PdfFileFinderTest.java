/*
 * Checks that collectPdfFiles expands a folder to only its own PDF files, whatever the case of the
 * extension. It also expands a ? wildcard and accepts a named file, and it returns canonical paths
 * with no duplicates.
 */
package com.solvalio.image;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PdfFileFinderTest {

	@Test
	void collectsFoldersWildcardsAndFiles(@TempDir Path dir) throws Exception {
		Path sub = Files.createDirectory(dir.resolve("sub"));
		for (String n : new String[] { "b.pdf", "a.PDF", "notes.txt" })
			Files.createFile(dir.resolve(n));
		Files.createFile(sub.resolve("c.pdf"));
		Files.createFile(sub.resolve("cd.pdf"));

		Vector in = new Vector();
		in.add(dir.toString());
		// ? stands for exactly one character, so cd.pdf matches and c.pdf does not.
		in.add(sub + File.separator + "c?.pdf");
		in.add(dir.resolve("b.pdf").toString());
		Vector out = PdfFileFinder.collectPdfFiles(in);

		String root = dir.toFile().getCanonicalPath() + File.separator;
		assertEquals(3, out.size(), out.toString());
		assertEquals(root + "a.PDF", out.get(0));
		assertEquals(root + "b.pdf", out.get(1));
		assertEquals(root + "sub" + File.separator + "cd.pdf", out.get(2));
	}
}
