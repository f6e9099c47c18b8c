/*
 * Encrypts a generated PDF with SecuredDocument, using user and owner passwords and permissions
 * that forbid printing and extraction, and checks the saved file with qpdf. It then reopens the
 * file to test both password checks, removes the security, and confirms the rewritten bytes are no
 * longer encrypted.
 */
package com.solvalio.secure;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.solvalio.cli.ProgramStartsTest;
import com.solvalio.pdf.PDFPassword;
import com.solvalio.pdf.PDFPasswordException;
import com.solvalio.pdf.PDFPermissionException;
import com.solvalio.pdf.permissions.BasePermissions;

class SecuredDocumentTest {

	/** Encrypt with passwords, permissions and AES-256; reopen, check the passwords, clear the security. */
	@Test
	void securesAndClears(@TempDir Path dir) throws Exception {
		Path in = dir.resolve("in.pdf"), out = dir.resolve("out.pdf");
		ProgramStartsTest.writePdf(in);
		SecuredDocument doc = new SecuredDocument(in.toString(), null);
		BasePermissions perms = new BasePermissions();
		// Only printing and extraction are turned off; the qpdf check below expects modification
		// to stay allowed.
		perms.setPrintAllowed(false);
		perms.setExtractTextGraphicsAllowed(false);
		doc.encrypt("user", "owner", perms, null, 3);
		doc.saveAs(out.toString());
		Process p = new ProcessBuilder("qpdf", "--show-encryption", "--password=user", out.toString()).redirectErrorStream(true).start();
		String shown = new String(p.getInputStream().readAllBytes());
		// R = 6 is the revision of the standard security handler that uses AES-256.
		assertTrue(shown.contains("R = 6") && shown.contains("print low resolution: not allowed") && shown.contains("extract for any purpose: not allowed")
				&& shown.contains("modify anything: allowed"), shown);

		SecuredDocument back = new SecuredDocument(out.toString(), new PDFPassword("user"));
		assertTrue(back.isEncrypted());
		assertFalse(back.getPermissions().isPrintAllowed());
		// A wrong user password raises PDFPasswordException. A wrong owner password, whether for
		// authenticateOwner or for removeSecurity, raises PDFPermissionException instead.
		assertThrows(PDFPasswordException.class, () -> back.authenticateUser("wrong"));
		back.authenticateUser("user");
		assertThrows(PDFPermissionException.class, () -> back.authenticateOwner("wrong"));
		assertThrows(PDFPermissionException.class, () -> back.removeSecurity("wrong"));
		back.authenticateOwner("owner");
		back.removeSecurity("owner");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The document is written to memory and reopened from a stream, so the check reads the
		// bytes removeSecurity produced, not the encrypted file on disk.
		back.writeTo(bytes);
		assertFalse(new SecuredDocument(new ByteArrayInputStream(bytes.toByteArray()), null).isEncrypted());
	}
}
