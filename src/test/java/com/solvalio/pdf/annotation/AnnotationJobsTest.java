/*
 * Tests page annotations through BaseDocument: they are read from a page, created through
 * AnnotationCreator, changed, saved and reopened, then rendered and flattened, and exported to FDF
 * and XFDF for import into a blank page. pdf() builds one-page files whose annotation objects
 * start at number 4, and reopen() saves and parses again so that each check sees what was written.
 * made() fills one page from the MADE table and is shared by the creation test and the export
 * test. bluePixels counts the blue that every created or flattened annotation is painted with.
 */
package com.solvalio.pdf.annotation;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

import com.solvalio.cli.ProgramStartsTest;
import com.solvalio.document.BaseDocument;
import com.solvalio.pdf.annotations.AnnotationCreator;

import org.junit.jupiter.api.Test;

/**
 * The annotation job: read each type from a page; create each through AnnotationFactory, change it,
 * save, read back and render; flatten; export to FDF/XFDF and import into a plain page.
 */
class AnnotationJobsTest {
	/**
	 * Sixteen bodies, objects 4 to 19: the Text note (object 4) names the Popup (object 19) as its
	 * popup, and the Popup names the note as its /Parent.
	 */
	static final String[] ANNOTS = {
		"/Subtype/Text/Rect[10 700 30 720]/Contents(note)/Popup 19 0 R",
		"/Subtype/Square/Rect[50 600 150 650]/Contents(box)/C[1 0 0]",
		"/Subtype/Line/Rect[50 500 250 520]/L[50 510 250 510]/Contents(line)",
		"/Subtype/Highlight/Rect[50 400 150 420]/QuadPoints[50 420 150 420 50 400 150 400]/Contents(mark)",
		"/Subtype/FreeText/Rect[50 300 250 340]/DA(/Helv 12 Tf 0 g)/Contents(typed)",
		"/Subtype/Link/Rect[50 200 150 220]/Border[0 0 0]/A<</S/URI/URI(http://example.com)>>",
		"/Subtype/Circle/Rect[300 600 400 650]/Contents(ring)",
		"/Subtype/Ink/Rect[300 500 400 550]/InkList[[310 510 390 540]]/Contents(scribble)",
		"/Subtype/Polygon/Rect[300 400 400 450]/Vertices[300 400 400 400 350 450]/Contents(tri)",
		"/Subtype/PolyLine/Rect[300 300 400 350]/Vertices[300 300 400 350]/Contents(path)",
		"/Subtype/StrikeOut/Rect[300 200 400 220]/QuadPoints[300 220 400 220 300 200 400 200]/Contents(gone)",
		"/Subtype/Stamp/Rect[450 600 550 650]/Name/Approved/Contents(ok)",
		"/Subtype/Caret/Rect[450 500 460 510]/Contents(insert)",
		"/Subtype/FileAttachment/Rect[450 400 470 420]/Name/PushPin/Contents(file)",
		"/Subtype/Redact/Rect[450 300 550 320]/QuadPoints[450 320 550 320 450 300 550 300]/Contents(secret)",
		"/Subtype/Popup/Rect[100 700 200 750]/Parent 4 0 R" };

	/** A one-page PDF with the given annotation bodies (none for a plain page); a "<<" body is another object. */
	static byte[] pdf(String... annots) {
		// Bodies that already start with "<<" become plain objects, such as appearance streams,
		// and are left out of /Annots; every other body gets reference 4 + i.
		Vector objs = new Vector();
		StringBuilder refs = new StringBuilder();
		for (int i = 0; i < annots.length; i++)
			if (!annots[i].startsWith("<<"))
				refs.append(4 + i).append(" 0 R ");
		objs.add("<</Type/Catalog/Pages 2 0 R>>");
		objs.add("<</Type/Pages/Kids[3 0 R]/Count 1>>");
		objs.add("<</Type/Page/Parent 2 0 R/MediaBox[0 0 612 792]" + (annots.length > 0 ? "/Annots[" + refs + "]" : "") + ">>");
		for (String a : annots)
			objs.add(a.startsWith("<<") ? a : "<</Type/Annot/P 3 0 R/NM(a" + objs.size() + ")" + a + ">>");
		return ProgramStartsTest.pdf("", (String[]) objs.toArray(new String[0])).getBytes(StandardCharsets.ISO_8859_1);
	}

	static Vector annots(BaseDocument doc) throws Exception {
		return doc.getPage2(0).getAnnotations();
	}

	static BaseDocument reopen(BaseDocument doc) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		doc.save(out);
		return new BaseDocument(new ByteArrayInputStream(out.toByteArray()), null);
	}

	/** Pixels of the (half-transparent) blue the tests paint with, inside r. */
	static int bluePixels(java.awt.image.BufferedImage img, Rectangle2D r) {
		int n = 0;
		for (int y = (int) r.getY(); y < r.getMaxY(); y++)
			for (int x = (int) r.getX(); x < r.getMaxX(); x++) {
				Color c = new Color(img.getRGB(x, y));
				n += c.getBlue() > 200 && c.getRed() < c.getBlue() - 40 && c.getGreen() < c.getBlue() - 40 ? 1 : 0;
			}
		return n;
	}

	/**
	 * Lets each MADE row hold the factory call that creates its annotation inside the rectangle.
	 */
	interface Maker {
		Object make(AnnotationCreator f, Rectangle2D r) throws Exception;
	}

	/**
	 * Three points forming a zigzag inside r, kept 10 points from the sides and 5 from the top and
	 * bottom.
	 */
	static Vector points(Rectangle2D r) {
		Vector v = new Vector();
		v.add(new Point2D.Double(r.getX() + 10, r.getY() + 5));
		v.add(new Point2D.Double(r.getMaxX() - 10, r.getCenterY()));
		v.add(new Point2D.Double(r.getX() + 10, r.getMaxY() - 5));
		return v;
	}

	static Vector one(Object o) {
		Vector v = new Vector();
		v.add(o);
		return v;
	}

	/** One quadrilateral over r, as text markup takes it. */
	static Vector quad(Rectangle2D r) {
		return one(new Point2D[] { new Point2D.Double(r.getX(), r.getY()), new Point2D.Double(r.getMaxX(), r.getY()),
			new Point2D.Double(r.getX(), r.getMaxY()), new Point2D.Double(r.getMaxX(), r.getMaxY()) });
	}

	/** Each type the factory makes, its subtype, and whether its look is drawn in its colour (icons are blank). */
	static final Object[][] MADE = {
		{ "FreeText", true, (Maker) (f, r) -> f.createLine("c") },
		{ "Circle", true, (Maker) (f, r) -> f.createText("c") },
		{ "FreeText", true, (Maker) (f, r) -> f.createPolygon("c") },
		{ "FileAttachment", false, (Maker) (f, r) -> f.createPdfFromBytes("hello".getBytes(), "a.txt", "c") },
		{ "Ink", true, (Maker) (f, r) -> f.createPolyline("c", one(points(r))) },
		// made with the contents made() then sets, so only the constructor writes them
		{ "Line", true, (Maker) (f, r) -> f.createLineAnnotation("changed", r.getX(), r.getY(), r.getMaxX(), r.getMaxY()) },
		{ "Link", false, (Maker) (f, r) -> f.createEllipse() },
		{ "Highlight", true, (Maker) (f, r) -> f.createPolylineWithEndings("c", quad(r), "Highlight") },
		{ "Underline", true, (Maker) (f, r) -> f.createPolylineWithEndings("c", quad(r), "Underline") },
		{ "StrikeOut", true, (Maker) (f, r) -> f.createPolylineWithEndings("c", quad(r), "StrikeOut") },
		{ "Squiggly", true, (Maker) (f, r) -> f.createPolylineWithEndings("c", quad(r), "Squiggly") },
		{ "Polygon", true, (Maker) (f, r) -> f.createCurve("c", points(r), null) },
		{ "PolyLine", true, (Maker) (f, r) -> f.createSpline("c", points(r), null) },
		{ "Stamp", null, (Maker) (f, r) -> f.createStamp("Approved", Color.red) },
		{ "Square", true, (Maker) (f, r) -> f.createTextBox("c") },
		{ "Text", true, (Maker) (f, r) -> f.createButton("Comment", false, "c") },
		{ "Redact", true, (Maker) (f, r) -> f.createNote("c") },
		{ "Sound", true, (Maker) (f, r) -> f.createSound(new javax.sound.sampled.AudioFormat(8000, 8, 1, true, false), new byte[80]) } };

	/** Each type made through the factory, changed, saved and opened again. */
	static BaseDocument made() throws Exception {
		BaseDocument doc = new BaseDocument(new ByteArrayInputStream(pdf()), null);
		// The object this accessor returns is cast to the factory type and used to create every
		// annotation.
		AnnotationCreator factory = (AnnotationCreator) doc.getSignatureVerifier();
		for (int i = 0; i < MADE.length; i++) {
			Rectangle2D r = new Rectangle2D.Double(i % 3 * 200 + 10, i / 3 * 100 + 60, 180, 60);
			Annotation2 a = (Annotation2) ((Maker) MADE[i][2]).make(factory, r);
			// The bounds are set before the annotation is added to the page; colour, opacity and
			// border follow, and the checks expect them to be stored in the saved file.
			a.setBounds(r);
			doc.getPage2(0).addAnnotation(a);
			a.setColor(Color.blue);
			a.setOpacity(0.5f);
			a.setBorderWidth(3);
			// Only these two types get the contents set here; any other type relies on the text
			// its factory call passed in.
			if (a instanceof Annotation3)
				((Annotation3) a).setContents("changed");
			else if (a instanceof FileAttachmentAnnot)
				((FileAttachmentAnnot) a).setContents("changed");
		}
		return reopen(doc);
	}

	@Test
	void createsEachTypeChangesItAndReadsItBackAndRendersIt() throws Exception {
		BaseDocument back = made();
		Vector list = annots(back);
		java.awt.image.BufferedImage img = back.getPage2(0).renderImage();
		assertEquals(MADE.length, list.size());
		for (int i = 0; i < MADE.length; i++) {
			Annotation2 b = (Annotation2) list.get(i);
			assertEquals(MADE[i][0], b.getSubtype());
			// Links keep no contents, and every other type must read back "changed".
			assertEquals(b instanceof LinkAnnot ? null : "changed", b.getContents(), b.getSubtype());
			assertEquals(Color.blue, b.getColor(), b.getSubtype());
			assertEquals(0.5f, b.getOpacity(), b.getSubtype());
			if (MADE[i][1] != null) // a text stamp keeps neither text nor colour in the file
				assertEquals(MADE[i][1], bluePixels(img, b.getBounds()) > 50, b.getSubtype() + " drawn in its colour");
		}
		// Row 2 of MADE, saved as FreeText, is pasted back onto the page.
		assertNotNull(back.getPage2(0).addCopiedAnnotation((Annotation2) list.get(2))); // a callout pasted
		// A page whose Annots holds direct dictionaries (one root, the page) imports each of them.
		BaseDocument direct = new BaseDocument(new ByteArrayInputStream(ProgramStartsTest.pdf("", "<</Type/Catalog/Pages 2 0 R>>",
			"<</Type/Pages/Kids[3 0 R]/Count 1>>", "<</Type/Page/Parent 2 0 R/MediaBox[0 0 612 792]/Annots[<</Subtype/Square/Rect[50 600 150 650]>>"
				+ "<</Subtype/Circle/Rect[300 600 400 650]>>]>>").getBytes(StandardCharsets.ISO_8859_1)), null);
		BaseDocument plain = new BaseDocument(new ByteArrayInputStream(pdf()), null);
		plain.getPage2(0).importPage(direct.getPage2(0));
		assertEquals("Circle", ((Annotation2) annots(reopen(plain)).get(1)).getSubtype());
		// The attachment embeds the five bytes of "hello".
		assertEquals(5, ((FileAttachmentAnnot) list.get(3)).getFileSize());
		// Row 1 (Circle) keeps the border width of 3 set in made().
		assertEquals(3.0, ((Annotation2) list.get(1)).getBorderWidth());
	}

	@Test
	void readsEveryTypeFromAPage() throws Exception {
		BaseDocument doc = new BaseDocument(new ByteArrayInputStream(pdf(ANNOTS)), null);
		// The document-level list is expected empty for this file, while the page itself holds the
		// annotations counted next.
		assertEquals(0, doc.getAnnotations().size()); // the words of every page: none here
		Vector list = annots(doc);
		String[] types = { "Text", "Square", "Line", "Highlight", "FreeText", "Link", "Circle", "Ink", "Polygon", "PolyLine",
			"StrikeOut", "Stamp", "Caret", "FileAttachment", "Redact" };
		String[] contents = { "note", "box", "line", "mark", "typed", null, "ring", "scribble", "tri", "path", "gone", "ok", "insert",
			"file", "secret" };
		// Fifteen, not sixteen: the Popup is reached through its note rather than listed on its
		// own.
		assertEquals(types.length, list.size());
		for (int i = 0; i < types.length; i++) {
			Annotation2 a = (Annotation2) list.get(i);
			assertEquals(types[i], a.getSubtype(), "type " + i);
			if (contents[i] != null)
				assertEquals(contents[i], a.getContents(), "contents " + i);
		}
		assertNotNull(((Annotation2) list.get(0)).getPopup()); // the popup hangs from its note
		StickyNoteAnnotation note = (StickyNoteAnnotation) list.get(0);
		assertFalse(note.hasStateModel());
		note.setStateModel("Review");
		assertTrue(note.hasStateModel());
		// Rect [50 600 150 650] on a 792-high page: y flipped to the top edge.
		assertEquals(new Rectangle2D.Double(50, 142, 100, 50), ((Annotation2) list.get(1)).getBounds());

		// Per the expectation below, after this call and a save only the link and the file
		// attachment remain on the page.
		doc.setAnnotationsHidden(false); // each drawn into the content; the link and the attachment stay
		Vector left = annots(reopen(doc));
		assertEquals(2, left.size());
		assertTrue(left.get(0) instanceof LinkAnnot && left.get(1) instanceof FileAttachmentAnnot);
	}

	/** A page with a blue square (50, 142, 100, 50 from the top left) and a free text, each with an appearance stream. */
	static BaseDocument withAppearanceStreams() throws Exception {
		// Each stream fills its form's BBox: the blue box covers all of 100 by 50, and the text
		// names a Helvetica resource declared in the stream's own resources.
		String box = "0 0 1 rg 0 0 100 50 re f", text = "BT /Helv 12 Tf 5 15 Td (Flattened words) Tj ET";
		return new BaseDocument(new ByteArrayInputStream(pdf(
			"/Subtype/Square/Rect[50 600 150 650]/C[0 0 1]/AP<</N 6 0 R>>",
			"/Subtype/FreeText/Rect[50 300 250 340]/DA(/Helv 12 Tf 0 g)/Contents(typed)/AP<</N 7 0 R>>",
			"<</Subtype/Form/BBox[0 0 100 50]/Length " + box.length() + ">>stream\n" + box + "\nendstream",
			"<</Subtype/Form/BBox[0 0 200 40]/Resources<</Font<</Helv<</Type/Font/Subtype/Type1/BaseFont/Helvetica>>>>>>/Length "
				+ text.length() + ">>stream\n" + text + "\nendstream")), null);
	}

	@Test
	void keepsAnAppearanceStreamUntilTheLookChanges() throws Exception {
		BaseDocument doc = withAppearanceStreams();
		Rectangle2D r = new Rectangle2D.Double(50, 142, 100, 50);
		// The square's stored stream draws 5000 blue pixels, one per point of its rectangle.
		assertEquals(5000, bluePixels(reopen(doc).getPage2(0).renderImage(), r));
		((Annotation2) annots(doc).get(0)).setColor(Color.red);
		// Changing the colour makes the save replace the stored stream, so no blue remains.
		assertEquals(0, bluePixels(reopen(doc).getPage2(0).renderImage(), r));
	}

	@Test
	void flattensAppearanceStreamsAndDrawsTheOthersIntoTheContent(@org.junit.jupiter.api.io.TempDir java.io.File dir) throws Exception {
		BaseDocument doc = withAppearanceStreams();
		// A created text box has no stream, so it has to be drawn from its properties when
		// flattened.
		Annotation2 made = (Annotation2) ((AnnotationCreator) doc.getSignatureVerifier()).createTextBox("no appearance stream");
		made.setBounds(300, 300, 100, 50);
		doc.getPage2(0).addAnnotation(made);
		made.setColor(Color.blue);
		assertEquals(5000, bluePixels(doc.getPage2(0).renderImage(), new Rectangle2D.Double(50, 142, 100, 50))); // drawn from its stream
		assertNull(doc.getPage2(0).getAnnotationAppearance(made)); // this one alone, then the rest
		doc.setAnnotationsHidden(false);

		BaseDocument back = reopen(doc);
		assertEquals(0, annots(back).size());
		java.awt.image.BufferedImage img = back.getPage2(0).renderImage();
		assertEquals(5000, bluePixels(img, new Rectangle2D.Double(50, 142, 100, 50)));
		// The rectangle is widened by one pixel on every side so that the box's border line falls
		// inside it.
		assertTrue(bluePixels(img, new Rectangle2D.Double(299, 299, 102, 52)) > 200); // its outline
		java.io.File file = new java.io.File(dir, "flat.pdf");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		back.save(out);
		java.nio.file.Files.write(file.toPath(), out.toByteArray());
		Process p = new ProcessBuilder("pdftotext", file.getPath(), "-").start();
		// pdftotext reads the free text's words after flattening, so they are real page text and
		// not just pixels.
		assertTrue(new String(p.getInputStream().readAllBytes()).contains("Flattened words"));

		// A box whose BBox starts at (10, 10) and is half the Rect's size fills the Rect when flattened.
		String half = "0 0 1 rg 10 10 50 25 re f";
		// BBox [10 10 60 35] is 50 by 25 and the Rect is 100 by 50, so the form scales by 2 and
		// its filled box covers the whole Rect: 100 × 50 = 5000 blue pixels.
		BaseDocument scaled = new BaseDocument(new ByteArrayInputStream(pdf("/Subtype/Square/Rect[50 600 150 650]/AP<</N 5 0 R>>",
			"<</Subtype/Form/BBox[10 10 60 35]/Length " + half.length() + ">>stream\n" + half + "\nendstream")), null);
		scaled.setAnnotationsHidden(false);
		assertEquals(5000, bluePixels(reopen(scaled).getPage2(0).renderImage(), new Rectangle2D.Double(50, 142, 100, 50)));
	}

	@Test
	void exportsAndImportsFdfAndXfdf() throws Exception {
		BaseDocument doc = made();
		Vector list = annots(doc);
		ByteArrayOutputStream xfdf = new ByteArrayOutputStream(), fdf = new ByteArrayOutputStream();
		doc.exportXfdf(xfdf, "a.pdf");
		doc.exportFdf(fdf, "a.pdf");
		// Pass 0 imports the XFDF and pass 1 the FDF, each into a fresh blank page.
		for (int k = 0; k < 2; k++) {
			BaseDocument plain = new BaseDocument(new ByteArrayInputStream(pdf()), null);
			if (k == 0)
				plain.importAnnotsXfdf(new ByteArrayInputStream(xfdf.toByteArray()));
			else
				plain.importAnnotsFdf(new ByteArrayInputStream(fdf.toByteArray()));
			// Links are not exported, redactions not to XFDF.
			Vector back = annots(plain);
			// With the 18 rows of MADE, XFDF drops the link and the redaction, giving 16, and FDF
			// drops only the link, giving 17.
			assertEquals(MADE.length - 2 + k, back.size());
			// j walks the imported list separately, so imports must keep the page order, skipping
			// the same types that were not exported.
			for (int i = 0, j = 0; i < list.size(); i++) {
				Annotation2 a = (Annotation2) list.get(i);
				if (a instanceof LinkAnnot || k == 0 && a instanceof RedactAnnotation)
					continue;
				Annotation2 b = (Annotation2) back.get(j++);
				String what = a.getSubtype() + (k == 0 ? " XFDF" : " FDF");
				assertEquals(a.getSubtype(), b.getSubtype(), what);
				assertEquals("changed", b.getContents(), what);
				assertEquals(Color.blue, b.getColor(), what);
				assertEquals(0.5f, b.getOpacity(), what);
				assertEquals(a.getBounds(), b.getBounds(), what);
			}
		}
		// An annotation without a name (NM) is imported too.
		BaseDocument plain = new BaseDocument(new ByteArrayInputStream(pdf()), null);
		// ANNOTS[1], the square, is wrapped without an /NM entry and tied to page 0 through /Page.
		plain.importAnnotsFdf(new ByteArrayInputStream(("%FDF-1.2\n1 0 obj\n<< /FDF << /Annots [<< /Type/Annot/Page 0" + ANNOTS[1]
				+ " >>] >> >>\nendobj\ntrailer\n<< /Root 1 0 R >>\n%%EOF\n").getBytes(StandardCharsets.ISO_8859_1)));
		assertEquals(1, annots(plain).size());
	}
}
