/*
 * Builds a one-page PDF by hand and uses the qpdf command-line tool to make damaged, object-stream
 * and encrypted variants. The tests then check that EditableParser and the document classes open,
 * repair, decrypt, save, encrypt and incrementally sign them. Results are checked by checkDocument
 * and by qpdf --check, and in one case by pdftotext. Every file lives in the per-test temporary
 * directory, and plain is called again wherever a fresh unmodified input is needed.
 */
package com.solvalio.pdf.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvalio.cli.ProgramStartsTest;
import com.solvalio.document.BaseDocument;
import com.solvalio.document.PdfDocument;
import com.solvalio.document.io.EditableParser;
import com.solvalio.forms.FormDocument;
import com.solvalio.pdfText.PDFText;
import com.solvalio.print.PdfPrinter;
import com.solvalio.secure.SecuredDocument;
import com.solvalio.pdf.PDFPassword;
import com.solvalio.pdf.PDFPasswordException;
import com.solvalio.pdf.objects.PDFDictionary;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.output.WriteContext;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PDFName;
import com.solvalio.pdf.permissions.BasePermissions;
import com.solvalio.pdf.source.FilePDFSource;
import com.solvalio.pdf.source.PDFContent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

class PdfParserTest {
	/**
	 * The page stream text, which checkDocument compares with the decoded Contents after trimming.
	 */
	static final String CONTENT = "BT /F1 12 Tf 72 720 Td (Hello) Tj ET";

	@TempDir
	File dir;

	/** A one-page PDF written by hand with a correct cross-reference table. */
	File plain() throws Exception {
		// Catalog, page tree, page, content stream and Info, listed in order. The Title uses
		// escaped parentheses and the Producer is a hex string; checkDocument expects them to read
		// as Test (doc) and Hello.
		String[] objs = { "<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
				"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R >>",
				"<< /Length " + CONTENT.length() + " >>\nstream\n" + CONTENT + "\nendstream",
				"<< /Title (Test \\(doc\\)) /Producer <48656c6c6f> >>" };
		File f = new File(dir, "plain.pdf");
		Files.write(f.toPath(), ProgramStartsTest.pdf(" /Info 5 0 R /ID [<0123456789abcdef0123456789abcdef> <0123456789abcdef0123456789abcdef>]", objs)
				.getBytes(StandardCharsets.ISO_8859_1));
		return f;
	}

	static int qpdf(String... args) throws Exception {
		List<String> cmd = new ArrayList<>(Arrays.asList("qpdf"));
		cmd.addAll(Arrays.asList(args));
		// Error output is merged into standard output and read to the end before waitFor, so a
		// full pipe cannot block qpdf. The output is printed only on a nonzero exit code, which is
		// returned to the caller; qpdf --check reports errors with 2.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		int rc = p.waitFor();
		if (rc != 0)
			System.out.println(cmd + ": " + out);
		return rc;
	}

	File qpdfOut(File in, String name, String... opts) throws Exception {
		File out = new File(dir, name);
		List<String> args = new ArrayList<>(Arrays.asList(opts));
		// qpdf takes its options first, then the input and the output path.
		args.add(in.getPath());
		args.add(out.getPath());
		assertEquals(0, qpdf(args.toArray(new String[0])));
		return out;
	}

	File encrypted(String bits, String... extra) throws Exception {
		// User password u, owner password o and the key length come first, then any extra options,
		// and -- ends the encryption options. --allow-weak-crypto lets qpdf write the 40-bit and
		// RC4 variants.
		List<String> args = new ArrayList<>(Arrays.asList("--allow-weak-crypto", "--encrypt", "u", "o", bits));
		args.addAll(Arrays.asList(extra));
		args.add("--");
		// Non-word characters are stripped from the options to name the file, so each combination
		// gets its own file: 128 with --use-aes=y becomes enc128useaesy.pdf.
		return qpdfOut(plain(), "enc" + bits + String.join("", extra).replaceAll("\\W", "") + ".pdf", args.toArray(new String[0]));
	}

	/** Reads the page tree, the page content and the info strings. */
	static void checkDocument(PdfParser parser) throws Exception {
		PDFDictionary root = (PDFDictionary) parser.getTrailer().getObject("Root");
		PDFDictionary pages = (PDFDictionary) root.getObject("Pages");
		assertEquals(1, pages.getObject("Count").getInt());
		// Each getObject and getResolved follows indirect references, so this walks Root, Pages,
		// Kids and Contents as stored in the file.
		PDFDictionary page = (PDFDictionary) ((PdfArray) pages.getObject("Kids")).getResolved(0);
		PdfStream contents = (PdfStream) page.getObject("Contents");
		assertEquals(CONTENT, new String(contents.getDecodedBytes(), StandardCharsets.ISO_8859_1).trim());
		PDFDictionary info = (PDFDictionary) parser.getTrailer().getObject("Info");
		assertEquals("Test (doc)", ((PDFString) info.getObject("Title")).getString());
		assertEquals("Hello", ((PDFString) info.getObject("Producer")).getString());
	}

	static PdfParser open(File f, String pwd) throws Exception {
		return new EditableParser(new FilePDFSource(f.getPath()), pwd == null ? null : new PDFPassword(pwd));
	}

	@Test
	void rebuildsDamagedXref() throws Exception {
		byte[] b = Files.readAllBytes(plain().toPath());
		// Every in-use entry is pointed at offset 3, so no offset in the table is right and the
		// objects must be found by scanning. The free entry of object 0 does not match the pattern
		// and is kept.
		String s = new String(b, StandardCharsets.ISO_8859_1).replaceAll("\\d{10} 00000 n", "0000000003 00000 n");
		File f = new File(dir, "damaged.pdf");
		Files.write(f.toPath(), s.getBytes(StandardCharsets.ISO_8859_1));
		checkDocument(open(f, null));

		// A lost cross-reference stream: the scan finds the objects inside encrypted object streams.
		File objstm = qpdfOut(plain(), "objstm.pdf", "--object-streams=generate", "--encrypt", "u", "o", "128", "--use-aes=y", "--");
		String t = new String(Files.readAllBytes(objstm.toPath()), StandardCharsets.ISO_8859_1);
		// A startxref far past the end of the file makes the cross-reference stream unreachable.
		Files.write(objstm.toPath(), t.replaceAll("startxref\\s+\\d+", "startxref\n999999").getBytes(StandardCharsets.ISO_8859_1));
		checkDocument(open(objstm, "u"));

		// Without any cross-reference or startxref, the scan still finds the trailer.
		s = s.substring(0, s.indexOf("xref\n0 6")) + s.substring(s.indexOf("trailer"), s.indexOf("startxref"));
		Files.write(f.toPath(), s.getBytes(StandardCharsets.ISO_8859_1));
		checkDocument(open(f, null));

		// The only object is a Pages node and there is no trailer or catalog, so opening must
		// fail.
		Files.write(f.toPath(), "%PDF-1.4\n1 0 obj\n<< /Type /Pages >>\nendobj\n".getBytes());
		assertThrows(PDFException.class, () -> open(f, null));
	}

	@Test
	void opensEncryptedWithUserAndOwnerPassword() throws Exception {
		File[] files = { encrypted("40"), encrypted("128", "--use-aes=n"), encrypted("128", "--use-aes=y"), encrypted("256"),
				encrypted("256", "--force-R5") };
		for (File f : files) {
			checkDocument(open(f, "u"));
			PdfParser owner = open(f, "o");
			checkDocument(owner);
			// Only the owner password authenticates as owner; the user password still opens the
			// file.
			assertTrue(owner.getSecurityHandler().isOwnerAuthenticated(), f.getName());
			assertThrows(PDFPasswordException.class, () -> open(f, "wrong"), f.getName());
		}
	}

	@Test
	void savesPlainAndEncrypted() throws Exception {
		File[] inputs = { plain(), encrypted("128", "--use-aes=y"), encrypted("256") };
		for (File in : inputs) {
			EditableParser parser = (EditableParser) open(in, "o");
			// The 256-bit files keep their encryption through the save, and the others are saved
			// unencrypted.
			boolean keep = in.getName().startsWith("enc256");
			if (!keep)
				parser.clearSecurity();
			parser.setCompressionEnabled(true);
			// After rebuild the document no longer reads its file, so it may be saved over it.
			parser.rebuild();
			File out = in;
			try (FileOutputStream os = new FileOutputStream(out)) {
				parser.save(os);
			}
			assertEquals(0, qpdf("--check", "--password=u", out.getPath()));
			// Only a file that kept its encryption needs the user password to reopen.
			checkDocument(open(out, keep ? "u" : null));
		}
		// Encrypt on write with each type: 0 RC4-128, 1 AES-128, 2 RC4-40, 3 AES-256 (R6), 4 AES-256 (R5).
		for (int type = 0; type < 5; type++) {
			EditableParser parser = (EditableParser) open(plain(), null);
			// The first ID string of the trailer is passed to encrypt for the new encryption.
			byte[] id = ((PDFString) ((PdfArray) parser.getTrailer().getObject("ID")).getResolved(0)).getBytes();
			parser.encrypt("u", "o", new BasePermissions(), id, type);
			File out = new File(dir, "encrypted" + type + ".pdf");
			try (FileOutputStream os = new FileOutputStream(out)) {
				parser.save(os);
			}
			assertEquals(0, qpdf("--check", "--password=u", out.getPath()), "type " + type);
			checkDocument(open(out, "u"));
			checkDocument(open(out, "o"));
			// without an owner password the user password stands for it, so an empty one opens nothing
			parser = (EditableParser) open(plain(), null);
			parser.encrypt("u", null, new BasePermissions(), id, type);
			try (FileOutputStream os = new FileOutputStream(out)) {
				parser.save(os);
			}
			// With no owner password the empty password must fail qpdf's check with exit code 2,
			// while u still passes.
			assertEquals(2, qpdf("--check", "--password=", out.getPath()), "type " + type);
			assertEquals(0, qpdf("--check", "--password=u", out.getPath()), "type " + type);
		}
	}

	/** Each product's start opens with the user or the owner password, reads the permissions and refuses a wrong password. */
	@Test
	void opensThroughEachStart() throws Exception {
		// The file forbids printing and text extraction, so only the owner password should report
		// them as allowed.
		String f = encrypted("128", "--use-aes=n", "--print=none", "--extract=n").getPath();
		for (String pw : new String[] { "u", "o" }) {
			boolean owner = pw.equals("o");
			BaseDocument doc = new BaseDocument(f, new PDFPassword(pw));
			assertEquals(1, doc.getPageCount());
			assertEquals("1.4", doc.getPdfVersion());
			assertEquals("Test (doc)", doc.getDocumentInfo().getTitle());
			assertEquals(owner, doc.getPermissions().isPrintAllowed());
			assertEquals(owner, new PdfDocument(f, new PDFPassword(pw)).getPermissions().isExtractTextGraphicsAllowed());
			assertEquals(owner, new SecuredDocument(f, new PDFPassword(pw)).getPermissions().isPrintAllowed());
			assertEquals(owner, new PdfPrinter(f, new PDFPassword(pw)).isPrintAllowed2());
			assertEquals("Test (doc)", new FormDocument(f, new PDFPassword(pw)).getDocumentInfo().getTitle());
			assertEquals(1, new PDFText(f, new PDFPassword(pw)).getPageCount());
		}
		PDFPassword wrong = new PDFPassword("wrong");
		// Each entry class must reject the wrong password with the same PDFPasswordException.
		for (Executable open : new Executable[] { () -> new BaseDocument(f, wrong), () -> new PdfDocument(f, wrong), () -> new FormDocument(f, wrong),
				() -> new SecuredDocument(f, wrong), () -> new PDFText(f, wrong), () -> new PdfPrinter(f, wrong) })
			assertThrows(PDFPasswordException.class, open);
	}

	/** A changed document saved over the file it reads on demand (compressed object streams) keeps the file whole. */
	@Test
	void savesOverTheFileReadFrom() throws Exception {
		File f = qpdfOut(plain(), "over.pdf", "--object-streams=generate");
		BaseDocument doc = new BaseDocument(f.getPath(), null);
		((com.solvalio.document.PdfPage) doc.getPage(0)).setRotation(90);
		// The input holds compressed object streams that are read on demand, and the save writes
		// to that same path.
		doc.saveToFile(f.getPath());
		assertEquals(0, qpdf("--check", f.getPath()));
		assertEquals(90, new BaseDocument(f.getPath(), null).getPage(0).getRotation());
		assertTrue(new PDFText(f.getPath(), null).getText(0).contains("Hello"));
	}

	/** A document changed, encrypted on write and written by writeTo is read by qpdf, pdftotext and a reopen. */
	@Test
	void writesEncryptedDocumentOtherReadersAccept() throws Exception {
		BaseDocument doc = new BaseDocument(plain().getPath(), null);
		doc.getDocumentInfo().setTitle("Written");
		// Type 3 is AES-256 (R6) in the numbering used by savesPlainAndEncrypted, and the ID is
		// passed as null here.
		doc.encrypt("u", "o", new BasePermissions(), null, 3);
		File out = new File(dir, "written.pdf");
		try (FileOutputStream os = new FileOutputStream(out)) {
			doc.writeTo(os);
		}
		assertEquals(0, qpdf("--check", "--password=u", out.getPath()));
		// -upw gives pdftotext the user password and - sends the text to standard output, which is
		// read to its end.
		Process p = new ProcessBuilder("pdftotext", "-upw", "u", out.getPath(), "-").start();
		assertTrue(new String(p.getInputStream().readAllBytes()).contains("Hello"));
		BaseDocument back = new BaseDocument(out.getPath(), new PDFPassword("u"));
		assertTrue(back.isEncrypted());
		assertEquals("Written", back.getDocumentInfo().getTitle());
	}

	/** A signature that fills in its placeholder once the file is written. */
	static class Signature extends PDFDictionary implements WriteContext.Signer {
		/**
		 * Reads the whole written output, finds the last XXXXXX and overwrites it with SIGNED in
		 * place. Both are six bytes, so no offset written after them moves.
		 */
		public void fillSignature(long base, PDFContent content) throws PDFException {
			try {
				byte[] all = new byte[(int) content.length()];
				content.read(0, all, 0, all.length);
				content.setBytes("SIGNED".getBytes(), new String(all, StandardCharsets.ISO_8859_1).lastIndexOf("XXXXXX"));
			} catch (java.io.IOException e) {
				throw new PDFException(e.getMessage());
			}
		}
	}

	@Test
	void savesIncrementallyWithSignature() throws Exception {
		File in = qpdfOut(plain(), "objstm-enc.pdf", "--object-streams=generate", "--encrypt", "u", "o", "128", "--use-aes=y", "--");
		EditableParser parser = (EditableParser) open(in, "u");
		PDFDictionary info = (PDFDictionary) parser.getTrailer().getObject("Info");
		info.put("Keywords", new PDFString("set while loading"));
		// The Keywords entry was set while the load flag was on and does not mark the parser
		// dirty. Only the Subject change made after the flag is cleared does.
		parser.setLoadFlag(false);
		assertFalse(parser.isDirty());
		info.put("Subject", new PDFString("Changed"));
		assertTrue(parser.isDirty());
		Signature sig = new Signature();
		sig.put("Name", new PDFName("XXXXXX"));
		info.put("Sig", parser.addObject(sig));
		// Registering a signature switches the parser to incremental saving, which the next
		// assertion checks.
		parser.setSignature(sig);
		assertTrue(parser.isIncremental());
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		parser.saveIncremental(bytes);
		byte[] original = Files.readAllBytes(in.toPath());
		byte[] saved = bytes.toByteArray();
		// An incremental save only appends, so the original file must be an exact prefix of the
		// output.
		assertTrue(Arrays.equals(original, Arrays.copyOf(saved, original.length)));
		// The placeholder name written into the appended part was replaced by fillSignature.
		assertTrue(new String(saved, StandardCharsets.ISO_8859_1).contains("/SIGNED"));
		File out = new File(dir, "incremental.pdf");
		Files.write(out.toPath(), saved);
		assertEquals(0, qpdf("--check", "--password=u", out.getPath()));
		PdfParser reread = open(out, "u");
		checkDocument(reread);
		assertEquals("Changed", ((PDFString) ((PDFDictionary) reread.getTrailer().getObject("Info")).getObject("Subject")).getString());
	}
}
