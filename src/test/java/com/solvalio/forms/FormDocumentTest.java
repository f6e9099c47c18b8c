/*
 * Checks a form-filling layer end to end: each test builds a small PDF in memory as numbered
 * object strings, opens it as a FormDocument, changes field values, then saves and reopens to
 * check that the values survive. The checks cover calculation, validation, reset, flattening and
 * FDF, XFDF and XDP import and export. For some checks the saved bytes are also drawn, by the
 * library's own renderer and by the poppler command-line tools through a temporary file. A test
 * expects pdftotext and pdftoppm on the path, and fillsCalculatesValidatesSavesAndExports also
 * runs sh.
 */
package com.solvalio.forms;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Vector;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import javax.imageio.ImageIO;

import com.solvalio.document.BaseDocument;
import com.solvalio.document.PdfDocument;
import com.solvalio.pdf.JavaScriptSettings;
import com.solvalio.pdf.annotation.FormWidget;
import com.solvalio.pdf.forms.AcroForm;
import com.solvalio.pdf.forms.ComboBoxField;
import com.solvalio.pdf.forms.ListField;
import com.solvalio.pdf.forms.PushButtonField;
import com.solvalio.pdf.objects.PDFName;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.source.InputStreamPDFSource;
import com.solvalio.pdfText.PDFText;
import com.solvalio.pdf.forms.CheckBoxField;
import com.solvalio.pdf.forms.FieldValueHolder;
import com.solvalio.pdf.forms.FormField;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Forms and form JavaScript through FormDocument: list, set, calculate, validate, save and
 * reopen, export FDF and XFDF.
 */
class FormDocumentTest {
	/**
	 * Shared prefix for text-field widget dictionaries: the /P entry points at object 3, which is
	 * the single page in every builder here, and the trailing space lets /T follow directly.
	 */
	static final String TX = "/FT /Tx /Type /Annot /Subtype /Widget /P 3 0 R /DA (/Helv 12 Tf 0 g) ";

	/** A one-page PDF whose AcroForm holds text fields a (a stored appearance without a /Tx block, as in many real forms), b, c (calculate), d (validate) and check box e. */
	static byte[] formPdf() {
		// Array index i becomes object i + 1, so a's /AP points at the last entry (10), a plain
		// blue fill, and both of e's states point at the empty stream (9); /CO lists only object
		// 6, field c.
		String[] objs = {
			"<< /Type /Catalog /Pages 2 0 R /AcroForm << /Fields [4 0 R 5 0 R 6 0 R 7 0 R 8 0 R] /CO [6 0 R] /DA (/Helv 12 Tf 0 g) /DR << /Font << /Helv << /Type /Font /Subtype /Type1 /BaseFont /Helvetica >> >> >> >> >>",
			"<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
			"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 300 300] /Annots [4 0 R 5 0 R 6 0 R 7 0 R 8 0 R] >>",
			"<< " + TX + "/T (a) /Rect [10 250 100 270] /AP << /N 10 0 R >> >>",
			"<< " + TX + "/T (b) /Rect [10 220 100 240] >>",
			"<< " + TX + "/T (c) /Rect [10 190 100 210] /AA << /C << /S /JavaScript /JS (AFSimple_Calculate\\('SUM', new Array\\('a','b'\\)\\);) >> >> >>",
			"<< " + TX + "/T (d) /Rect [10 160 100 180] /AA << /V << /S /JavaScript /JS (AFRange_Validate\\(true, 0, true, 10\\);) >> >> >>",
			"<< /FT /Btn /Type /Annot /Subtype /Widget /P 3 0 R /T (e) /Rect [10 130 30 150] /V /Off /AS /Off"
				+ " /AP << /N << /Yes 9 0 R /Off 9 0 R >> >> >>",
			"<< /Type /XObject /Subtype /Form /BBox [0 0 20 20] /Length 0 >>\nstream\n\nendstream",
			"<< /Type /XObject /Subtype /Form /BBox [0 0 90 20] /Length 23 >>\nstream\n0 0 1 rg 0 0 90 20 re f\nendstream" };
		// The offsets in the cross-reference table are computed by pdf(), so entries can change
		// length freely.
		return pdf(objs);
	}

	/** A PDF file of the given objects, numbered from 1; object 1 is the catalog. */
	static byte[] pdf(String... objs) {
		// Offsets are taken as char counts, which equal byte counts only because the text is later
		// encoded as ISO-8859-1, one byte per char; with the 9-char header, object 1 lands at
		// offset 0000000009.
		StringBuilder sb = new StringBuilder("%PDF-1.7\n");
		// Entry 0 is the free-list head, so the table has objs.length + 1 entries; each entry is
		// exactly 20 bytes, as the cross-reference format requires.
		StringBuilder xref = new StringBuilder("xref\n0 " + (objs.length + 1) + "\n0000000000 65535 f \n");
		for (int i = 0; i < objs.length; i++) {
			// Records this object's start before it is appended.
			xref.append(String.format("%010d 00000 n \n", sb.length()));
			sb.append(i + 1).append(" 0 obj\n").append(objs[i]).append("\nendobj\n");
		}
		// startxref must point at the "xref" keyword, which comes right after the last object.
		int start = sb.length();
		sb.append(xref).append("trailer\n<< /Size ").append(objs.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n");
		return sb.toString().getBytes(StandardCharsets.ISO_8859_1);
	}

	@Test
	void fillsCalculatesValidatesSavesAndExports() throws Exception {
		// a refused value alerts; with popups allowed (the viewer allows them) that is a modal dialog
		JavaScriptSettings.setAllowPopups(false);
		// Thirty-two hex digits, that is a 16-byte file identifier, later expected verbatim in the
		// FDF and as the XFDF original attribute.
		String id = "<A1B2C3D4E5F60718293A4B5C6D7E8F90>";
		// Only the trailer contains "/Root 1 0 R", and it follows the xref table, so widening it
		// leaves every recorded offset valid.
		FormDocument doc = new FormDocument(new ByteArrayInputStream(new String(formPdf(), StandardCharsets.ISO_8859_1)
			.replace("/Root 1 0 R", "/Root 1 0 R /ID [" + id + id + "]").getBytes(StandardCharsets.ISO_8859_1)), null);
		Vector fields = doc.getFields();
		// Fields a to e, one per entry in the AcroForm /Fields array.
		assertEquals(5, fields.size());
		FieldValueHolder a = (FieldValueHolder) doc.getField("a"), b = (FieldValueHolder) doc.getField("b");
		FieldValueHolder c = (FieldValueHolder) doc.getField("c"), d = (FieldValueHolder) doc.getField("d");
		a.setTextValue("2.5");
		b.setTextValue("3");
		// getCalculationOrder comes from /CO, which holds only c, so only c recomputes here;
		// AFSimple_Calculate SUM over a and b gives 2.5 + 3 = 5.5.
		for (Object f : c.getForm().getCalculationOrder())
			((FormField) f).runCalculate(a);
		assertEquals(5.5, Double.parseDouble(c.getValue()), 1e-9);

		// AFRange_Validate allows 0 to 10, so 12 is refused: the field records an error and keeps
		// some other value, whereas 7 is accepted as is.
		d.setTextValue("12");
		assertTrue(d.hasError());
		assertNotEquals("12", d.getValue());
		d.setTextValue("7");
		assertFalse(d.hasError());
		assertEquals("7", d.getValue());
		CheckBoxField e = (CheckBoxField) doc.getField("e");
		e.setCheckedValue("Yes");
		assertTrue(e.isChecked());

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		doc.writeTo(out);
		// Reopening from the written bytes proves that the values were written into the file, not
		// just held in memory.
		FormDocument back = new FormDocument(new ByteArrayInputStream(out.toByteArray()), null);
		assertEquals("7", back.getField("d").getValue());
		assertEquals(5.5, Double.parseDouble(back.getField("c").getValue()), 1e-9);
		assertTrue(((CheckBoxField) back.getField("e")).isChecked());
		// pdftotext runs under sh so that 2>&1 folds its warnings into stdout; poppler() itself
		// discards stderr, so this is the only way an "Unknown font" warning can reach the
		// assertion.
		String text = new String(poppler(out.toByteArray(), "sh", "-c", "pdftotext %f - 2>&1"), StandardCharsets.ISO_8859_1);
		assertTrue(text.contains("2.5") && !text.contains("Unknown font"), "a's value drawn in its stored appearance, in the font the stream now holds: " + text);

		ByteArrayOutputStream fdf = new ByteArrayOutputStream(), xfdf = new ByteArrayOutputStream();
		back.exportFields(fdf, "FDF", false);
		// The second argument is a charset name and the third a flag; the assertions below check
		// that neither is written out as a file reference.
		back.exportXfdf(xfdf, "UTF-8", false);
		String f = fdf.toString("ISO-8859-1"), x = xfdf.toString("UTF-8");
		// the format string and the charset are no file references (/F, href); the file identifier's bytes are kept
		assertTrue(f.startsWith("%FDF") && f.contains("(d)") && f.contains("(7)") && f.contains("Yes") && !f.contains("/F (") && f.contains("/ID [" + id), f);
		assertTrue(x.contains("<xfdf") && x.contains("name=\"d\"") && x.contains(">7<") && x.contains("Yes") && !x.contains("href")
			&& x.contains("original=\"" + id.substring(1, 33)), x);
		// exportFdf must produce exactly the same bytes as exportFields with format "FDF" and
		// false.
		ByteArrayOutputStream fdf2 = new ByteArrayOutputStream();
		back.exportFdf(fdf2);
		assertEquals(f, fdf2.toString("ISO-8859-1"));

		// d has no /DV, so reset leaves it with no value; e returns to Off.
		back.getField("d").getForm().resetForm();
		assertNull(back.getField("d").getValue());
		assertFalse(((CheckBoxField) back.getField("e")).isChecked());
	}

	/** Radio r (DV /A), multi-select list l, combo c (DV 1), push button p, signature s, and two fields the XFA template shapes: text field bc a code128 barcode, push button pi an image button. The DR font is direct, as in many real forms. */
	static byte[] kindsPdf() {
		// ap is a format template: %s is filled with the widget's on-state name, and both the on
		// state and the Off state draw the empty stream, object 12.
		String w = "/Type /Annot /Subtype /Widget /P 3 0 R /DA (/Helv 10 Tf 0 g) ", ap = " /AP << /N << /Off 12 0 R /%s 12 0 R >> >> /AS /Off";
		// Objects: 4 is radio parent r with kids 5 and 6; then 7 l, 8 c, 9 p, 10 s and 11 bc; 12
		// is the empty appearance, 13 and 14 the XFA template and datasets, and 15 pi; /Fields
		// lists the seven fields, /Annots their widgets.
		return pdf("<< /Type /Catalog /Pages 2 0 R /AcroForm << /Fields [4 0 R 7 0 R 8 0 R 9 0 R 10 0 R 11 0 R 15 0 R] /DA (/Helv 12 Tf 0 g)"
				+ " /DR << /Font << /Helv << /Type /Font /Subtype /Type1 /BaseFont /Helvetica >> >> >> /XFA [(template) 13 0 R (datasets) 14 0 R] >> >>",
			"<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
			"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 300 300] /Annots [5 0 R 6 0 R 7 0 R 8 0 R 9 0 R 10 0 R 11 0 R 15 0 R] >>",
			"<< /FT /Btn /Ff 49152 /T (r) /DV /A /Kids [5 0 R 6 0 R] >>",
			"<< " + w + "/Parent 4 0 R /Rect [10 270 25 285]" + String.format(ap, "A") + " >>",
			"<< " + w + "/Parent 4 0 R /Rect [40 270 55 285]" + String.format(ap, "B") + " >>",
			"<< " + w + "/FT /Ch /Ff 2097152 /T (l) /Opt [(x) (y) (z)] /Rect [10 200 100 260] >>",
			"<< " + w + "/FT /Ch /Ff 131072 /T (c) /Opt [[(1) (One)] [(2) (Two)]] /DV (1) /V (1) /Rect [10 170 100 190] >>",
			"<< " + w + "/FT /Btn /Ff 65536 /T (p) /MK << /CA (Go) >> /Rect [10 140 60 160] >>",
			"<< " + w + "/FT /Sig /T (s) /Rect [10 100 100 130] >>",
			"<< " + w + "/FT /Tx /T (bc) /Rect [110 10 290 70] >>",
			"<< /Type /XObject /Subtype /Form /BBox [0 0 15 15] /Length 0 >>\nstream\n\nendstream",
			stream("<template><subform name='form1'><field name='bc'><ui><barcode type='code128'/></ui></field><field name='pi'><ui><imageEdit/></ui></field></subform></template>"),
			stream("<xfa:datasets xmlns:xfa='http://www.xfa.org/schema/xfa-data/1.0/'><xfa:data><form1><bc>ABC123</bc><pi/></form1></xfa:data></xfa:datasets>"),
			"<< " + w + "/FT /Btn /Ff 65536 /T (pi) /Rect [200 140 260 170] >>");
	}

	/**
	 * /Length is a char count, which is correct for the ASCII-only XML passed in here.
	 */
	private static String stream(String s) {
		return "<< /Length " + s.length() + " >>\nstream\n" + s + "\nendstream";
	}

	/**
	 * Writes the document out and returns the bytes; reopen feeds them to a fresh FormDocument.
	 */
	private static byte[] save(FormDocument doc) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		doc.writeTo(out);
		return out.toByteArray();
	}

	private static FormDocument reopen(FormDocument doc) throws Exception {
		return new FormDocument(new ByteArrayInputStream(save(doc)), null);
	}

	private static ByteArrayInputStream in(String s) {
		return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
	}

	/** What poppler makes of the file (pdftoppm's PNG, pdftotext's text): the tool's output; %f stands for the file. */
	private static byte[] poppler(byte[] pdf, String... cmd) throws Exception {
		// Replaces %f in the caller's array in place, so each call needs a freshly built argument
		// list.
		Path f = Files.write(Files.createTempFile("form", ".pdf"), pdf);
		for (int i = 0; i < cmd.length; i++)
			cmd[i] = cmd[i].replace("%f", f.toString());
		Process p = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.DISCARD).start();
		// All of stdout is read before waitFor, so a tool that fills the pipe cannot block the
		// wait; a nonzero exit fails the test.
		byte[] out = p.getInputStream().readAllBytes();
		assertEquals(0, p.waitFor());
		Files.delete(f);
		return out;
	}

	/** The colour poppler draws at the middle of the image button pi. */
	private static int popplerPi(byte[] pdf) throws Exception {
		// At 72 dpi one pixel is one point; pi's Rect [200 140 260 170] on the 300-point page
		// centres at x 230 and y 155, which is image row 300 - 155 = 145. The 0xf0f0f0 mask keeps
		// each channel's high nibble, so any near-pure red compares equal to 0xf00000.
		return ImageIO.read(new ByteArrayInputStream(poppler(pdf, "pdftoppm", "-png", "-r", "72", "%f"))).getRGB(230, 145) & 0xf0f0f0;
	}

	/** Dark-light edges across the barcode field's middle row. */
	private static int bars(BufferedImage img) {
		// Row 260 is PDF y 40, the vertical middle of bc's Rect [110 10 290 70]; a pixel counts as
		// dark when its blue byte is below 128, and each change between neighbours is one edge.
		int edges = 0;
		for (int x = 110; x < 290; x++)
			if (((img.getRGB(x, 260) & 0xff) < 128) != ((img.getRGB(x - 1, 260) & 0xff) < 128)) edges++;
		return edges;
	}

	@Test
	void fieldKindsXfaBarcodeResetImportExportFlatten() throws Exception {
		FormDocument doc = new FormDocument(new ByteArrayInputStream(kindsPdf()), null);
		// Seven fields, matching the seven entries in /Fields; the radio kids 5 and 6 are widgets
		// of r, not fields of their own.
		assertEquals(7, doc.getFields().size());
		FieldValueHolder bc = (FieldValueHolder) doc.getField("bc");
		// bc has no /V, so this value can only come from the XFA datasets.
		assertEquals("ABC123", bc.getValue());
		assertTrue(bc.isBarcode());
		// Only s is a /Sig field; it has no /V, so the document counts as unsigned.
		assertEquals(List.of(doc.getField("s")), bc.getForm().getSignatureFields());
		assertFalse(doc.hasSignatures(), "an unsigned signature field");

		doc.getField("r").setValue("B");
		((ListField) doc.getField("l")).setSelectedValues(new Vector(List.of("x", "z")));
		((ComboBoxField) doc.getField("c")).setValue2("2");
		((PushButtonField) doc.getField("p")).setCaptionOnWidgets("Send");
		BufferedImage red = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
		Graphics g = red.getGraphics();
		g.setColor(Color.red);
		g.fillRect(0, 0, 8, 8);
		((PushButtonField) doc.getField("pi")).setImage(new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB));
		assertTrue(doc.getField("pi").getForm().getXfaForm().getDatasets().toString().contains("<pi>/9j/"), "a picture with alpha stored as JPEG data");
		((PushButtonField) doc.getField("pi")).setImage(red);
		bc.setTextValue("XYZ789");

		byte[] saved = save(doc);
		FormDocument back = new FormDocument(new ByteArrayInputStream(saved), null);
		AcroForm form = back.getField("r").getForm();
		assertEquals("B", back.getField("r").getValue());
		assertTrue(back.getField("r").getDictionary().get("DV") instanceof PDFName);
		Vector rw = back.getField("r").getWidgets();
		// After B is chosen, the first widget (on state A) shows Off and the second shows B.
		assertEquals("Off B", ((FormWidget) rw.get(0)).getDictionary().get("AS").getName() + " " + ((FormWidget) rw.get(1)).getDictionary().get("AS").getName());
		assertEquals(List.of("x", "z"), ((ListField) back.getField("l")).getSelectedValues());
		assertEquals("2", ((ComboBoxField) back.getField("c")).getSelectedValue());
		assertEquals("Send", ((FormWidget) back.getField("p").getWidgets().get(0)).getCaption());
		assertEquals("XYZ789", back.getField("bc").getValue());
		assertTrue(form.getXfaForm().getDatasets().toString().contains("XYZ789"));
		// the page drawn: the image button's picture (from the XFA data) and the barcode's bars
		BufferedImage img = new BaseDocument(new ByteArrayInputStream(saved), null).getPage2(0).renderImage();
		// The point (215, 145) falls inside pi's rectangle when one pixel is one point, as in
		// popplerPi.
		assertEquals(0xf00000, img.getRGB(215, 145) & 0xf0f0f0, "red");
		assertEquals(0xf00000, popplerPi(saved), "the image button's appearance, as another reader draws it");
		// More than 20 dark-light edges across the middle row means bars were drawn, not a text
		// string.
		assertTrue(bars(img) > 20, "barcode bars across the field: " + bars(img));

		ByteArrayOutputStream xdp = new ByteArrayOutputStream(), xml = new ByteArrayOutputStream();
		form.writeXdp(xdp, null, false);
		form.writeData(xml, true, false);
		assertTrue(xdp.toString("UTF-8").contains("<bc>XYZ789</bc>"), xdp.toString("UTF-8"));
		assertTrue(xml.toString("UTF-8").contains("<bc>XYZ789</bc>"), xml.toString("UTF-8"));

		// Only the field named in the array is reset: c goes back to its /DV (1), and r keeps B.
		PdfArray onlyC = new PdfArray();
		onlyC.addElement(new PDFString("c"));
		form.resetFields(onlyC, true);
		assertEquals("1", ((ComboBoxField) back.getField("c")).getSelectedValue());
		assertEquals("B", back.getField("r").getValue());
		// A full reset puts r back to its /DV /A; l has no /DV, so its selection empties.
		form.resetForm();
		assertEquals("A", back.getField("r").getValue());
		assertEquals(0, ((ListField) back.getField("l")).getSelectedValues().size());

		// A minimal FDF: a catalog whose /FDF /Fields sets r, l and c, with no xref table.
		back.importFromStream(in("%FDF-1.2\n1 0 obj\n<< /FDF << /Fields [<< /T (r) /V /B >> << /T (l) /V [(y)] >> << /T (c) /V (2) >>] >> >>\n"
			+ "endobj\ntrailer\n<< /Root 1 0 R >>\n%%EOF\n"));
		assertEquals("B", back.getField("r").getValue());
		assertEquals(List.of("y"), ((ListField) back.getField("l")).getSelectedValues());
		assertEquals("2", ((ComboBoxField) back.getField("c")).getSelectedValue());
		// XFDF sets r and also bc, the text field that XFA data backs.
		back.importXfdfFromStream(in("<xfdf xmlns='http://ns.adobe.com/xfdf/'><fields><field name='r'><value>A</value></field>"
			+ "<field name='bc'><value>QQ11</value></field></fields></xfdf>"));
		assertEquals("A", back.getField("r").getValue());
		assertEquals("QQ11", back.getField("bc").getValue());
		// An XDP carrying only a datasets packet is enough to replace bc's value.
		form.importXdp(in("<xdp:xdp xmlns:xdp='http://ns.adobe.com/xdp/'><xfa:datasets xmlns:xfa='http://www.xfa.org/schema/xfa-data/1.0/'>"
			+ "<xfa:data><form1><bc>XD42</bc></form1></xfa:data></xfa:datasets></xdp:xdp>"));
		assertEquals("XD42", back.getField("bc").getValue());

		back.flatten();
		byte[] flat = save(back);
		// After flattening, the saved file has no fields; what the fields showed must now be in
		// the page content.
		assertTrue(new FormDocument(new ByteArrayInputStream(flat), null).getFields().isEmpty());
		String text = new PDFText(new ByteArrayInputStream(flat), null).getText();
		img = new BaseDocument(new ByteArrayInputStream(flat), null).getPage2(0).renderImage();
		assertTrue(bars(img) > 20, "the barcode's appearance in the page content: " + bars(img));
		assertTrue(text.contains("Two") && text.contains("Send"), "the combo's and the button's appearances in the page content: " + text);
		assertEquals(0xf00000, popplerPi(flat), "the image button flattened");
		text = new String(poppler(flat, "pdftotext", "%f", "-"), StandardCharsets.ISO_8859_1);
		assertTrue(text.contains("Send"), "the button's caption in its font, as another reader reads it: " + text);
		// a form asking for appearances has them drawn on load: the combo shows its option's label, the list its options
		FormDocument again = new FormDocument(new ByteArrayInputStream(saved), null);
		again.getField("c").getForm().setNeedAppearances(true);
		(again = reopen(again)).flatten();
		text = new String(poppler(save(again), "sh", "-c", "pdftotext %f - 2>&1"), StandardCharsets.ISO_8859_1);
		assertTrue(text.contains("Two") && text.contains("x\ny\nz"), "the combo's and the list's shown values after flatten: " + text);
		assertFalse(text.contains("Unknown font"), "the barcode's appearance stays its bars, with no text in a font it lacks: " + text);
	}

	/** The file starts: FDF and XFDF files name the form relative to themselves; read back into another copy. */
	@Test
	void fileExportsAndImports(@TempDir Path dir) throws Exception {
		// The exports go into a subdirectory, so the form is named relative to them as
		// ../form.pdf.
		Path pdf = dir.resolve("form.pdf"), sub = Files.createDirectory(dir.resolve("data"));
		Files.write(pdf, kindsPdf());
		FormDocument doc = new FormDocument(pdf.toString(), null);
		doc.getField("r").setValue("B");
		((ComboBoxField) doc.getField("c")).setValue2("2");
		((ListField) doc.getField("l")).setSelectedValues(new Vector(List.of("x", "z")));
		String fdf = sub.resolve("f.fdf").toString(), xfdf = sub.resolve("f.xfdf").toString();
		doc.exportFieldsToFile(fdf, false);
		doc.exportXfdfToFile(xfdf, false);
		assertTrue(Files.readString(Path.of(fdf), StandardCharsets.ISO_8859_1).contains("/F (../form.pdf)"));
		assertTrue(Files.readString(Path.of(xfdf)).contains("href=\"../form.pdf\""));

		// A second copy of the original file receives the FDF import.
		FormDocument other = new FormDocument(pdf.toString(), null);
		other.importFdfFromFile(fdf);
		assertEquals("2", ((ComboBoxField) other.getField("c")).getSelectedValue());
		assertEquals(List.of("x", "z"), ((ListField) other.getField("l")).getSelectedValues());
		((ComboBoxField) doc.getField("c")).setValue2("2)");
		doc.exportFieldsToFile(fdf, false);
		other.importFdfFromFile(fdf);
		assertEquals("2)", ((ComboBoxField) other.getField("c")).getSelectedValue());
		other = new FormDocument(pdf.toString(), null);
		// The same entry point reads an XFDF file; a fresh copy avoids carrying state over from
		// the FDF import.
		other.importFieldsFromFile(xfdf, true);
		assertEquals("B", other.getField("r").getValue());
		assertEquals("2", ((ComboBoxField) other.getField("c")).getSelectedValue());
		assertEquals(List.of("x", "z"), ((ListField) other.getField("l")).getSelectedValues());
		// The bytes are ISO-8859-1 and the XML declaration says so, so ö and ß decode only if the
		// given charset is honoured.
		other.importFields(new ByteArrayInputStream("<?xml version='1.0' encoding='ISO-8859-1'?><xfdf><fields><field name='bc'><value>Gr\u00f6\u00dfe</value></field></fields></xfdf>"
			.getBytes(StandardCharsets.ISO_8859_1)), "ISO-8859-1", true);
		assertEquals("Gr\u00f6\u00dfe", other.getField("bc").getValue());
		Path saved = dir.resolve("saved.pdf");
		// The save goes to a new path and is reopened from disk to check that the imported values
		// persist.
		other.saveAs(saved.toString());
		FormDocument back = new FormDocument(saved.toString(), null);
		assertEquals("B", back.getField("r").getValue());
		assertEquals("Gr\u00f6\u00dfe", back.getField("bc").getValue());
	}

	/** XFA as one XDP stream rather than the packet array: the data fills the field, and an update replaces the datasets packet on save. */
	@Test
	void xfaStreamDataUpdatedOnSave() throws Exception {
		String xdp = "<xdp:xdp xmlns:xdp='http://ns.adobe.com/xdp/'><template><subform name='form1'><field name='t'/></subform></template>"
			+ "<xfa:datasets xmlns:xfa='http://www.xfa.org/schema/xfa-data/1.0/'><xfa:data><form1><t>old</t></form1></xfa:data></xfa:datasets></xdp:xdp>";
		// /XFA here is object 5, one stream holding the whole XDP, instead of an array of named
		// packets.
		String[] objs = { "<< /Type /Catalog /Pages 2 0 R /AcroForm << /Fields [4 0 R] /XFA 5 0 R >> >>",
			"<< /Type /Pages /Kids [3 0 R] /Count 1 >>", "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 300 300] /Annots [4 0 R] >>",
			"<< " + TX + "/T (t) /Rect [10 250 100 270] >>", stream(xdp) };
		FormDocument doc = new FormDocument(new ByteArrayInputStream(pdf(objs)), null);
		assertEquals("old", doc.getField("t").getValue());
		((FieldValueHolder) doc.getField("t")).setTextValue("new");
		// Reopening shows that the save rewrote the datasets packet inside that stream.
		assertEquals("new", reopen(doc).getField("t").getValue());

		// dynamic is XFA the catalog asks to be rendered (NeedsRendering), signed or not
		objs[3] = "<< /FT /Sig /Type /Annot /Subtype /Widget /P 3 0 R /T (t) /Rect [10 250 100 270] /V << /Type /Sig >> >>";
		assertFalse(new PdfDocument(new InputStreamPDFSource(new ByteArrayInputStream(pdf(objs))), null).hasDynamicForm(), "static, signed");
		objs[3] = "<< " + TX + "/T (t) /Rect [10 250 100 270] >>";
		// Text field t comes back, and the catalog gains /NeedsRendering true, which alone makes
		// the form dynamic.
		objs[0] = objs[0].replace("/Pages", "/NeedsRendering true /Pages");
		assertTrue(new PdfDocument(new InputStreamPDFSource(new ByteArrayInputStream(pdf(objs))), null).hasDynamicForm(), "dynamic, unsigned");
	}
}
