package com.solvalio.pdf.annotation;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

import com.solvalio.document.BaseDocument;
import com.solvalio.pdf.annotations.AnnotationCreator;

import org.junit.jupiter.api.Test;

/**
 * The annotation job: read each type from a page, create through AnnotationFactory, save and read
 * back, export to FDF/XFDF and import into a plain copy of the page.
 */
class AnnotationJobsTest {
	static final String[] ANNOTS = {
		"/Subtype/Text/Rect[10 700 30 720]/Contents(note)",
		"/Subtype/Square/Rect[50 600 150 650]/Contents(box)/C[1 0 0]",
		"/Subtype/Line/Rect[50 500 250 520]/L[50 510 250 510]/Contents(line)",
		"/Subtype/Highlight/Rect[50 400 150 420]/QuadPoints[50 420 150 420 50 400 150 400]/Contents(mark)",
		"/Subtype/FreeText/Rect[50 300 250 340]/DA(/Helv 12 Tf 0 g)/Contents(typed)",
		"/Subtype/Link/Rect[50 200 150 220]/Border[0 0 0]/A<</S/URI/URI(http://example.com)>>" };

	/** A one-page PDF with the given annotation bodies (none for a plain page). */
	static byte[] pdf(String... annots) {
		Vector objs = new Vector();
		StringBuilder refs = new StringBuilder();
		for (int i = 0; i < annots.length; i++)
			refs.append(4 + i).append(" 0 R ");
		objs.add("<</Type/Catalog/Pages 2 0 R>>");
		objs.add("<</Type/Pages/Kids[3 0 R]/Count 1>>");
		objs.add("<</Type/Page/Parent 2 0 R/MediaBox[0 0 612 792]" + (annots.length > 0 ? "/Annots[" + refs + "]" : "") + ">>");
		for (String a : annots)
			objs.add("<</Type/Annot/P 3 0 R/NM(a" + objs.size() + ")" + a + ">>");
		StringBuilder s = new StringBuilder("%PDF-1.4\n");
		StringBuilder xref = new StringBuilder("xref\n0 " + (objs.size() + 1) + "\n0000000000 65535 f \n");
		for (int i = 0; i < objs.size(); i++) {
			xref.append(String.format("%010d 00000 n \n", s.length()));
			s.append(i + 1).append(" 0 obj\n").append(objs.get(i)).append("\nendobj\n");
		}
		int start = s.length();
		s.append(xref).append("trailer\n<</Size ").append(objs.size() + 1).append("/Root 1 0 R>>\nstartxref\n").append(start).append("\n%%EOF\n");
		return s.toString().getBytes(StandardCharsets.ISO_8859_1);
	}

	static Vector annots(BaseDocument doc) throws Exception {
		return doc.getPage2(0).getAnnotations();
	}

	@Test
	void readsEveryTypeFromAPage() throws Exception {
		Vector list = annots(new BaseDocument(new ByteArrayInputStream(pdf(ANNOTS)), null));
		String[] types = { "Text", "Square", "Line", "Highlight", "FreeText", "Link" };
		String[] contents = { "note", "box", "line", "mark", "typed", null };
		assertEquals(types.length, list.size());
		for (int i = 0; i < types.length; i++) {
			Annotation2 a = (Annotation2) list.get(i);
			assertEquals(types[i], a.getSubtype(), "type " + i);
			if (contents[i] != null)
				assertEquals(contents[i], a.getContents(), "contents " + i);
		}
		// Rect [50 600 150 650] on a 792-high page: y flipped to the top edge.
		assertEquals(new java.awt.geom.Rectangle2D.Double(50, 142, 100, 50), ((Annotation2) list.get(1)).getBounds());
	}

	@Test
	void createsThroughTheFactoryAndReadsBackAfterSave() throws Exception {
		BaseDocument doc = new BaseDocument(new ByteArrayInputStream(pdf()), null);
		AnnotationCreator factory = (AnnotationCreator) doc.getSignatureVerifier();
		Annotation3 a = (Annotation3) factory.createLine("first");
		a.setBounds(100, 100, 200, 50);
		doc.getPage2(0).addAnnotation(a);
		a.setContents("changed");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		doc.save(out);

		Vector back = annots(new BaseDocument(new ByteArrayInputStream(out.toByteArray()), null));
		assertEquals(1, back.size());
		Annotation2 b = (Annotation2) back.get(0);
		assertEquals("FreeText", b.getSubtype());
		assertEquals("changed", b.getContents());
		assertEquals(new java.awt.geom.Rectangle2D.Double(100, 100, 200, 50), b.getBounds());
	}

	@Test
	void exportsAndImportsFdfAndXfdf() throws Exception {
		BaseDocument doc = new BaseDocument(new ByteArrayInputStream(pdf(ANNOTS)), null);
		ByteArrayOutputStream xfdf = new ByteArrayOutputStream(), fdf = new ByteArrayOutputStream();
		doc.exportXfdf(xfdf, "a.pdf");
		doc.exportFdf(fdf, "a.pdf");
		// The markup annotations travel; the Link is not written.

		BaseDocument plain = new BaseDocument(new ByteArrayInputStream(pdf()), null);
		plain.importAnnotsXfdf(new ByteArrayInputStream(xfdf.toByteArray()));
		assertEquals(ANNOTS.length - 1, annots(plain).size());
		plain = new BaseDocument(new ByteArrayInputStream(pdf()), null);
		plain.importAnnotsFdf(new ByteArrayInputStream(fdf.toByteArray()));
		assertEquals(ANNOTS.length - 1, annots(plain).size());
	}
}
