/*
 * Tests page tree edits through PageAttributes on a small PDF written to a temporary directory. It
 * removes, inserts and appends pages and checks Count values and inherited attributes. It then
 * saves the file, checks it with qpdf and walks the pages again. nestedTree builds a root with a
 * MediaBox over a node that has its own MediaBox and Rotate and holds pages A and B, with page C
 * directly under the root. order reads the pages back by each page's Label name.
 */
package com.solvalio.page;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.solvalio.cli.ProgramStartsTest;
import com.solvalio.document.io.EditableParser;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PDFDictionary;
import com.solvalio.pdf.objects.PDFName;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.source.FilePDFSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PageAttributesTest {
	@TempDir
	File dir;

	static List<String> order(PDFDictionary pages) throws Exception {
		List<String> l = new ArrayList<>();
		// forEachPage visits the leaves in document order, so the list gives the page order as
		// labels.
		PageAttributes.forEachPage(pages, p -> l.add(p.getObject("Label").getName()));
		return l;
	}

	static PDFDictionary pages(EditableParser p) throws Exception {
		// Follows the trailer's Root to the catalog and from there to its Pages root node.
		return (PDFDictionary) ((PDFDictionary) p.getTrailer().getObject("Root")).getObject("Pages");
	}

	/** Pages A and B under a node with its own MediaBox and Rotate, then C under the root. */
	File nestedTree() throws Exception {
		String[] objs = { "<< /Type /Catalog /Pages 2 0 R >>",
				"<< /Type /Pages /Kids [3 0 R 6 0 R] /Count 3 /MediaBox [0 0 612 792] >>",
				"<< /Type /Pages /Parent 2 0 R /Kids [4 0 R 5 0 R] /Count 2 /MediaBox [0 0 200 300] /Rotate 90 >>",
				"<< /Type /Page /Parent 3 0 R /Label /A >>", "<< /Type /Page /Parent 3 0 R /Label /B >>",
				"<< /Type /Page /Parent 2 0 R /Label /C >>" };
		File f = new File(dir, "tree.pdf");
		// ISO-8859-1 maps each char of the built text to exactly one byte.
		Files.write(f.toPath(), ProgramStartsTest.pdf("", objs).getBytes(StandardCharsets.ISO_8859_1));
		return f;
	}

	@Test
	void moveInsertAndAddPagesKeepTreeAndInheritedAttributes() throws Exception {
		EditableParser p = new EditableParser(new FilePDFSource(nestedTree().getPath()), null);
		PDFDictionary root = pages(p);
		// The root's first kid is the intermediate node holding A and B.
		PDFDictionary node = (PDFDictionary) ((PdfArray) root.getObject("Kids")).getResolved(0);
		// The node's attributes are stacked over the root's, so a lookup sees the node's MediaBox,
		// 200 wide, ahead of the root's 612.
		PageAttributes attrs = new PageAttributes(node, new PageAttributes(root, null, null), null);
		assertEquals(200, attrs.getMediaBox().getWidth(), 0);

		// Move B to the end: it leaves the node, and keeps the node's MediaBox and Rotate.
		PDFDictionary b = (PDFDictionary) ((PdfArray) node.getObject("Kids")).getResolved(1);
		// Index 1 across the whole tree is B, with A at 0, and removing it drops the node's Count
		// from 2 to 1. The order is then A, C.
		PageAttributes.removePage(root, 1);
		assertEquals(1, node.getObject("Count").getInt());
		// B goes in at index 2, after C. Passing attrs gives B the node's Rotate 90 and MediaBox
		// height 300, which it would otherwise lose under the root.
		PageAttributes.insertPage(p, root, b, 2, attrs);
		assertEquals(90, b.getObject("Rotate").getInt());
		assertEquals(300, box(b), 0);

		PDFDictionary d = new PDFDictionary();
		d.put("Type", new PDFName("Page"));
		d.put("Label", new PDFName("D"));
		// D lands between A and C, giving A, D, C, B.
		PageAttributes.insertPage(p, root, d, 1, null);
		PDFDictionary e = new PDFDictionary();
		e.put("Type", new PDFName("Page"));
		e.put("Label", new PDFName("E"));
		// E is appended, so the root counts five pages.
		PageAttributes.addPage(p, root, e, null);
		assertEquals(5, root.getObject("Count").getInt());
		// Indices run from 0 to Count - 1, so 5 is out of range.
		assertThrows(PDFException.class, () -> PageAttributes.removePage(root, 5));

		File out = new File(dir, "out.pdf");
		try (OutputStream os = new FileOutputStream(out)) {
			p.save(os);
		}
		// qpdf --check exits with 0 only when it finds neither errors nor warnings in the saved
		// file.
		assertEquals(0, new ProcessBuilder("qpdf", "--check", out.getPath()).start().waitFor());
		assertEquals(List.of("A", "D", "C", "B", "E"), order(pages(new EditableParser(new FilePDFSource(out.getPath()), null))));
	}

	static double box(PDFDictionary page) throws Exception {
		// MediaBox index 3 is the upper y, which equals the height here because the lower y is 0.
		return ((PdfArray) page.getObject("MediaBox")).getResolved(3).getDouble();
	}
}
