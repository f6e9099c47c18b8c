package com.solvalio.forms;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

import com.solvalio.pdf.JavaScriptSettings;
import com.solvalio.pdf.forms.CheckBoxField;
import com.solvalio.pdf.forms.FieldValueHolder;
import com.solvalio.pdf.forms.FormField;

import org.junit.jupiter.api.Test;

/**
 * Forms and form JavaScript through FormDocument: list, set, calculate, validate, save and
 * reopen, export FDF and XFDF.
 */
class FormDocumentTest {
	static final String TX = "/FT /Tx /Type /Annot /Subtype /Widget /P 3 0 R /DA (/Helv 12 Tf 0 g) ";

	/** A one-page PDF whose AcroForm holds text fields a, b, c (calculate), d (validate) and check box e. */
	static byte[] formPdf() {
		String[] objs = {
			"<< /Type /Catalog /Pages 2 0 R /AcroForm << /Fields [4 0 R 5 0 R 6 0 R 7 0 R 8 0 R] /CO [6 0 R] /DA (/Helv 12 Tf 0 g) >> >>",
			"<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
			"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 300 300] /Annots [4 0 R 5 0 R 6 0 R 7 0 R 8 0 R] >>",
			"<< " + TX + "/T (a) /Rect [10 250 100 270] >>",
			"<< " + TX + "/T (b) /Rect [10 220 100 240] >>",
			"<< " + TX + "/T (c) /Rect [10 190 100 210] /AA << /C << /S /JavaScript /JS (AFSimple_Calculate\\('SUM', new Array\\('a','b'\\)\\);) >> >> >>",
			"<< " + TX + "/T (d) /Rect [10 160 100 180] /AA << /V << /S /JavaScript /JS (AFRange_Validate\\(true, 0, true, 10\\);) >> >> >>",
			"<< /FT /Btn /Type /Annot /Subtype /Widget /P 3 0 R /T (e) /Rect [10 130 30 150] /V /Off /AS /Off"
				+ " /AP << /N << /Yes 9 0 R /Off 9 0 R >> >> >>",
			"<< /Type /XObject /Subtype /Form /BBox [0 0 20 20] /Length 0 >>\nstream\n\nendstream" };
		return pdf(objs);
	}

	/** A PDF file of the given objects, numbered from 1; object 1 is the catalog. */
	static byte[] pdf(String... objs) {
		StringBuilder sb = new StringBuilder("%PDF-1.7\n");
		StringBuilder xref = new StringBuilder("xref\n0 " + (objs.length + 1) + "\n0000000000 65535 f \n");
		for (int i = 0; i < objs.length; i++) {
			xref.append(String.format("%010d 00000 n \n", sb.length()));
			sb.append(i + 1).append(" 0 obj\n").append(objs[i]).append("\nendobj\n");
		}
		int start = sb.length();
		sb.append(xref).append("trailer\n<< /Size ").append(objs.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n");
		return sb.toString().getBytes(StandardCharsets.ISO_8859_1);
	}

	@Test
	void fillsCalculatesValidatesSavesAndExports() throws Exception {
		// a refused value alerts; with popups allowed (the viewer allows them) that is a modal dialog
		JavaScriptSettings.setAllowPopups(false);
		FormDocument doc = new FormDocument(new ByteArrayInputStream(formPdf()), null);
		Vector fields = doc.getFields();
		assertEquals(5, fields.size());
		FieldValueHolder a = (FieldValueHolder) doc.getField("a"), b = (FieldValueHolder) doc.getField("b");
		FieldValueHolder c = (FieldValueHolder) doc.getField("c"), d = (FieldValueHolder) doc.getField("d");
		a.setTextValue("2.5");
		b.setTextValue("3");
		for (Object f : c.getForm().getCalculationOrder())
			((FormField) f).runCalculate(a);
		assertEquals(5.5, Double.parseDouble(c.getValue()), 1e-9);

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
		FormDocument back = new FormDocument(new ByteArrayInputStream(out.toByteArray()), null);
		assertEquals("7", back.getField("d").getValue());
		assertEquals(5.5, Double.parseDouble(back.getField("c").getValue()), 1e-9);
		assertTrue(((CheckBoxField) back.getField("e")).isChecked());

		ByteArrayOutputStream fdf = new ByteArrayOutputStream(), xfdf = new ByteArrayOutputStream();
		back.exportFields(fdf, null, false);
		back.exportXfdf(xfdf, "UTF-8", false);
		String f = fdf.toString("ISO-8859-1"), x = xfdf.toString("UTF-8");
		assertTrue(f.startsWith("%FDF") && f.contains("(d)") && f.contains("(7)") && f.contains("Yes"), f);
		assertTrue(x.contains("<xfdf") && x.contains("name=\"d\"") && x.contains(">7<") && x.contains("Yes"), x);
	}
}
