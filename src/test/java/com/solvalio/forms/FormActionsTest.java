/*
 * Exercises form JavaScript and submit actions on small PDFs built by FormDocumentTest.pdf, where
 * the n-th object string is referenced as object n. The first two tests change field values and
 * check what format, keystroke and calculate scripts write back, including the order given by the
 * AcroForm CO array. The submit test runs a loopback HttpServer, presses five push buttons through
 * FormSubmitter.submit and compares what the server and the mail handler received. The last test
 * needs a display: it runs the viewer's required-field check on the event thread and closes the
 * dialog it opens.
 */
package com.solvalio.forms;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Vector;
import java.util.concurrent.FutureTask;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import com.solvalio.pdf.JavaScriptSettings;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annotation.FormWidget;
import com.solvalio.pdf.forms.CheckBoxField;
import com.solvalio.pdf.forms.FieldValueHolder;
import com.solvalio.pdf.forms.FormField;
import com.solvalio.pdf.forms.FormSubmitter;
import com.solvalio.pdf.util.FormSubmitHandler;
import com.solvalio.viewer.PdfViewer;
import com.solvalio.viewer.actions.UriAction;
import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.Test;

/**
 * Field format, keystroke and custom scripts; submit actions of push buttons sent over HTTP to a
 * loopback server and handed to the mail handler.
 */
class FormActionsTest {
	/**
	 * Shared entries from FormDocumentTest, put in front of every text field dictionary below.
	 */
	private static final String TX = FormDocumentTest.TX;

	/**
	 * The script sits inside a PDF literal string, so its parentheses are escaped; otherwise ")"
	 * in a call such as "f(x)" would end the string early. "f(x)" becomes "f\(x\)".
	 */
	private static String js(String script) {
		return "<< /S /JavaScript /JS (" + script.replace("(", "\\(").replace(")", "\\)") + ") >>";
	}

	@Test
	void formatKeystrokeAndCustomScripts() throws Exception {
		JavaScriptSettings.setAllowPopups(false);
		// Object 6 (g) is the only entry in CO and uses twice() from the document-level script
		// "lib". Object 9 has Ff 49152, the radio and no-toggle-to-off flags. Its kids 10 and 11
		// take their export values A and B from their appearance state names.
		FormDocument doc = new FormDocument(new ByteArrayInputStream(FormDocumentTest.pdf(
			"<< /Type /Catalog /Pages 2 0 R /Names << /JavaScript << /Names [(lib) " + js("function twice(x) { return 2 * x; }")
				+ "] >> >> /AcroForm << /Fields [4 0 R 5 0 R 6 0 R 7 0 R 8 0 R 9 0 R] /CO [6 0 R] /DA (/Helv 12 Tf 0 g) >> >>",
			"<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
			"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 300 300] /Annots [4 0 R 5 0 R 6 0 R 7 0 R 8 0 R 10 0 R 11 0 R] >>",
			"<< " + TX + "/T (a) /Rect [10 250 100 270] >>",
			"<< " + TX + "/T (f) /Rect [10 220 100 240] /AA << /F " + js("AFNumber_Format(2, 2, 0, 0, \"$\", true);")
				+ " /K " + js("AFNumber_Keystroke(2, 2, 0, 0, \"$\", true);") + " >> >>",
			"<< " + TX + "/T (g) /Rect [10 190 100 210] /AA << /C " + js("var k = this.getField(\"k\"); k.display = display.hidden;"
				+ " k.userName = \"Tip\"; k.setFocus(); this.getField(\"e\").checkThisBox(0); k.value = k.page + this.getField(\"r\").exportValues[1];"
				+ " event.value = util.printf(\"%,0.2f\", twice(AFMakeNumber(this.getField(\"a\").valueAsString)) * 1000);") + " >> >>",
			"<< " + TX + "/T (k) /Rect [10 160 100 180] >>",
			"<< /FT /Btn /Type /Annot /Subtype /Widget /P 3 0 R /T (e) /Rect [10 130 30 150] /V /Off /AS /Off /AP << /N << /Yes 12 0 R /Off 12 0 R >> >> >>",
			"<< /FT /Btn /Ff 49152 /T (r) /Kids [10 0 R 11 0 R] >>",
			"<< /Type /Annot /Subtype /Widget /P 3 0 R /Parent 9 0 R /Rect [40 130 55 145] /AS /Off /AP << /N << /Off 12 0 R /A 12 0 R >> >> >>",
			"<< /Type /Annot /Subtype /Widget /P 3 0 R /Parent 9 0 R /Rect [60 130 75 145] /AS /Off /AP << /N << /Off 12 0 R /B 12 0 R >> >> >>",
			"<< /Type /XObject /Subtype /Form /BBox [0 0 15 15] /Length 0 >>\nstream\n\nendstream")), null);
		// f formats with two decimals, comma decimal style and a leading "$". The keystroke script
		// accepts "1234,5" and stores it as "1234.5".
		FieldValueHolder f = (FieldValueHolder) doc.getField("f");
		// the keystroke script on commit rewrites the comma style to the value stored
		f.setTextValue("1234,5");
		assertEquals("1234.5", f.getValue());
		String ap = new String(((FormWidget) f.getWidgets().get(0)).getAppearanceStream().getDecodedBytes(), "ISO-8859-1");
		// The regenerated appearance shows the formatted text, not the stored value: 1234.5
		// becomes "$1.234,50".
		assertTrue(ap.contains("($1.234,50) Tj\nET\nQ"), ap);
		f.setTextValue("12a");
		// The keystroke script rejects "12a", so an error is flagged and the last good value
		// stays.
		assertTrue(f.hasError());
		assertEquals("1234.5", f.getValue());

		// k's setFocus queues nothing for the event thread when there is no viewer
		Throwable[] edt = new Throwable[1];
		// Collects any exception thrown on the event thread while a's change runs g's script,
		// which calls k.setFocus().
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> edt[0] = e);
		((FieldValueHolder) doc.getField("a")).setTextValue("2.5");
		// An empty invokeAndWait returns only after every event queued before it has run, so an
		// error from setFocus would already be caught.
		SwingUtilities.invokeAndWait(() -> {});
		Thread.setDefaultUncaughtExceptionHandler(null);
		assertNull(edt[0]);
		// a = 2.5, twice gives 5, times 1000 gives 5000, and "%,0.2f" formats that as "5,000.00".
		assertEquals("5,000.00", doc.getField("g").getValue());
		assertTrue(((FormWidget) doc.getField("k").getWidgets().get(0)).isHidden());
		assertEquals("Tip", doc.getField("k").getTooltip());
		// k is on page 0 and the radio's second export value is "B", so JavaScript concatenates
		// them to "0B".
		assertEquals("0B", doc.getField("k").getValue());
		assertTrue(((CheckBoxField) doc.getField("e")).isChecked());
	}

	/** Calculations run in the form's calculation order (CO): grand, first in the tree, follows sum on the same change, and follows check box cb. */
	@Test
	void calculatesInOrder() throws Exception {
		// CO runs sum (6) before grand (4), so grand sees the new sum. cb is not in CO, but
		// changing it still recalculates grand.
		FormDocument doc = new FormDocument(new ByteArrayInputStream(FormDocumentTest.pdf(
			"<< /Type /Catalog /Pages 2 0 R /AcroForm << /Fields [4 0 R 5 0 R 6 0 R 7 0 R] /CO [6 0 R 4 0 R] >> >>",
			"<< /Type /Pages /Kids [3 0 R] /Count 1 >>", "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 300 300] /Annots [4 0 R 5 0 R 6 0 R 7 0 R] >>",
			"<< " + TX + "/T (grand) /Rect [10 250 100 270] /AA << /C " + js("event.value = this.getField(\"sum\").value * (this.getField(\"cb\").value == \"Off\" ? 2 : 10);") + " >> >>",
			"<< " + TX + "/T (a) /Rect [10 220 100 240] >>",
			"<< " + TX + "/T (sum) /Rect [10 190 100 210] /AA << /C " + js("AFSimple_Calculate(\"SUM\", [\"a\"]);") + " >> >>",
			"<< /FT /Btn /Type /Annot /Subtype /Widget /P 3 0 R /T (cb) /V /Off /Rect [10 160 30 180] >>")), null);
		((FieldValueHolder) doc.getField("a")).setTextValue("3");
		// a = 3, so sum = 3 and grand = 3 * 2 = 6, since cb is "Off".
		assertEquals("6", doc.getField("grand").getValue());
		((CheckBoxField) doc.getField("cb")).setCheckedValue("Yes");
		// cb is no longer "Off", so grand = 3 * 10 = 30.
		assertEquals("30", doc.getField("grand").getValue());
	}

	@Test
	void submitsOverHttpAndMail() throws Exception {
		// The server's handler runs on its own thread, so its results go into synchronized
		// Vectors.
		Vector<String> received = new Vector<>();
		// Port 0 lets the system pick a free port. Binding to the loopback address keeps the
		// server local.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", ex -> {
			// The body is read as ISO-8859-1 so each byte maps to one char. That lets the PDF body
			// be turned back into the same bytes later.
			received.add(ex.getRequestHeaders().getFirst("Content-Type") + "|" + new String(ex.getRequestBody().readAllBytes(), "ISO-8859-1"));
			ex.getResponseHeaders().add("Content-Type", "text/plain");
			// The length of 2 matches the "ok" body written next.
			ex.sendResponseHeaders(200, 2);
			ex.getResponseBody().write("ok".getBytes());
			ex.close();
		});
		server.start();
		try {
			// text fields person.name, person.city, note (empty); buttons b0-b3 submit to the server as FDF, HTML (empty fields too),
			// XFDF (a URL file specification) and the whole PDF; b4 mails XFDF without city
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/form";
			// These are SubmitForm flags: 0 sends FDF; 6 (IncludeNoValueFields + ExportFormat)
			// sends HTML form data; 32 sends XFDF; 256 sends the whole PDF; 33 (Include/Exclude +
			// XFDF) sends XFDF without the listed fields.
			String[] targets = { "(" + url + ") /Flags 0", "(" + url + ") /Flags 6", "<< /FS /URL /F (" + url + ") >> /Flags 32",
				"(" + url + ") /Flags 256", "(mailto:forms@example.org) /Fields [(person.city)] /Flags 33" };
			// Object 6 is note, objects 7 to 11 are buttons b0 to b4, and object 12 is the person
			// parent of name (4) and city (5).
			String refs = "6 0 R 7 0 R 8 0 R 9 0 R 10 0 R 11 0 R";
			String[] objs = new String[12];
			objs[0] = "<< /Type /Catalog /Pages 2 0 R /AcroForm << /Fields [12 0 R " + refs + "] >> >>";
			objs[1] = "<< /Type /Pages /Kids [3 0 R] /Count 1 >>";
			objs[2] = "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 300 300] /Annots [4 0 R 5 0 R " + refs + "] >>";
			objs[3] = "<< " + TX + "/Parent 12 0 R /T (name) /V (Jane Doe) /Rect [10 250 100 270] >>";
			objs[4] = "<< " + TX + "/Parent 12 0 R /T (city) /V (Ulm) /Rect [10 220 100 240] >>";
			objs[5] = "<< " + TX + "/T (note) /Rect [10 190 100 210] >>";
			// Ff 65536 is the push-button flag.
			for (int i = 0; i < 5; i++)
				objs[6 + i] = "<< /FT /Btn /Ff 65536 /Type /Annot /Subtype /Widget /P 3 0 R /T (b" + i + ") /Rect [10 10 50 30]"
					+ " /A << /S /SubmitForm /F " + targets[i] + " >> >>";
			objs[11] = "<< /T (person) /Kids [4 0 R 5 0 R] >>";
			FormDocument doc = new FormDocument(new ByteArrayInputStream(FormDocumentTest.pdf(objs)), null);
			Vector<String> responses = new Vector<>();
			// Held in an array so the callback sees the value changed after it was created.
			boolean[] emptyRequired = { false };
			// saveDocument supplies the bytes for b3's whole-PDF submit. handleResponse records
			// each server reply. hasEmptyMandatoryFields is checked before sending.
			FormSubmitter.SubmitCallback callback = new FormSubmitter.SubmitCallback() {
				public void saveDocument(OutputStream os) throws IOException, PDFException {
					doc.writeTo(os);
				}

				public void handleResponse(int code, String type, InputStream in) {
					responses.add(code + " " + type);
				}

				public boolean hasEmptyMandatoryFields() {
					return emptyRequired[0];
				}
			};
			String[] mail = new String[3];
			for (int i = 0; i < 5; i++) {
				FormField button = doc.getField("b" + i);
				UriAction action = (UriAction) ((FormWidget) button.getWidgets().get(0)).getActions().get(0);
				// The mailto target of b4 goes to this mail handler with an address, a written
				// file and an extension, instead of an HTTP post.
				FormSubmitter.submit(action, button.getForm(), callback, (address, file, extension) -> {
					mail[0] = address;
					mail[1] = extension;
					mail[2] = new String(Files.readAllBytes(file.toPath()), "UTF-8");
				}, "test");
			}
			// Four HTTP posts arrived, from b0 to b3.
			assertEquals(4, received.size());
			// FDF keeps the field tree (person with Kids) and leaves out the empty note.
			assertTrue(received.get(0).startsWith("application/vnd.fdf|%FDF") && received.get(0).contains("/T (person)\n/Kids")
				&& !received.get(0).contains("(note)"), received.get(0));
			// URL-encoded with full names; the space becomes "+", and the empty note is kept
			// because of flag 2.
			assertEquals("application/x-www-form-urlencoded|person.name=Jane+Doe&person.city=Ulm&note=", received.get(1));
			assertTrue(received.get(2).startsWith("application/vnd.adobe.xfdf|") && received.get(2).contains("<field name=\"person\"><field name=\"name\"><value>Jane Doe</value>"), received.get(2));
			assertTrue(received.get(3).startsWith("application/pdf|%PDF"));
			// Skips the 16 chars of "application/pdf|" and parses the posted PDF.
			FormDocument sent = new FormDocument(new ByteArrayInputStream(received.get(3).substring(16).getBytes("ISO-8859-1")), null);
			assertEquals("Jane Doe", sent.getField("person.name").getValue());
			assertEquals("[200 text/plain, 200 text/plain, 200 text/plain, 200 text/plain]", responses.toString());
			assertEquals("forms@example.org", mail[0]);
			assertEquals(".xfdf", mail[1]);
			// The mailed XFDF uses flat full names, unlike the nested HTTP XFDF, and leaves out
			// the excluded city.
			assertTrue(mail[2].contains("<field name=\"person.name\"><value>Jane Doe</value>") && !mail[2].contains("Ulm"), mail[2]);

			// an empty required field stops the submit before anything is sent
			emptyRequired[0] = true;
			FormField button = doc.getField("b1");
			assertThrows(PDFException.class, () -> FormSubmitter.submit((UriAction) ((FormWidget) button.getWidgets().get(0)).getActions().get(0),
				button.getForm(), callback, null, "test"));
			// The count is still 4, so nothing reached the server.
			assertEquals(4, received.size());
		} finally {
			// A delay of 0 stops the server at once.
			server.stop(0);
		}
	}

	/** The viewer's check before a submit reads the terminal fields' current values: the checked, required terms passes; the empty, required person.email stops it. */
	@Test
	void viewerChecksRequiredFields() throws Exception {
		// The check opens a Swing dialog, so this needs a display.
		assumeFalse(GraphicsEnvironment.isHeadless());
		PdfViewer viewer = new PdfViewer();
		// Ff 2 is the Required flag on both email and terms. terms is already set to /Yes, while
		// email has no value.
		viewer.loadDocumentFromStream(new ByteArrayInputStream(FormDocumentTest.pdf("<< /Type /Catalog /Pages 2 0 R /AcroForm << /Fields [6 0 R 4 0 R] >> >>",
			"<< /Type /Pages /Kids [3 0 R] /Count 1 >>", "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 300 300] /Annots [5 0 R 6 0 R] >>",
			"<< /T (person) /Kids [5 0 R] >>", "<< " + TX + "/Parent 4 0 R /T (email) /Ff 2 /Rect [10 250 100 270] >>",
			"<< /FT /Btn /Ff 2 /Type /Annot /Subtype /Widget /P 3 0 R /T (terms) /V /Yes /Rect [10 220 30 240] >>")));
		// A FutureTask lets the result be read after it has run on the event thread.
		FutureTask<Boolean> check = new FutureTask<>(new FormSubmitHandler(viewer)::hasEmptyMandatoryFields);
		// on the event thread, as a click runs it; the next event runs in the message dialog's modal loop and closes it
		SwingUtilities.invokeLater(check);
		Object[] message = new Object[1];
		SwingUtilities.invokeAndWait(() -> {
			for (Window w : Window.getWindows())
				if (w.isShowing() && w instanceof JDialog) {
					// The dialog's content pane holds its JOptionPane first. Disposing the dialog
					// lets the queued check return.
					message[0] = ((JOptionPane) ((JDialog) w).getContentPane().getComponent(0)).getMessage();
					w.dispose();
				}
		});
		assertEquals("A required field is empty: person.email", message[0]);
		// true means an empty required field was found.
		assertTrue(check.get());
	}
}
