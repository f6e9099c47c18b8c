package com.solvalio.license;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KeyRequesterTest {
	@TempDir
	Path dir;

	@Test
	void writesRequestWithProductCodeAndHost() throws Exception {
		new KeyRequester().run(new String[] { dir.toString() }, "Product v1", (byte) 0x12, "p.keyreq", "p.jar");
		String text = new String(Files.readAllBytes(dir.resolve("p.keyreq")), StandardCharsets.UTF_8);
		assertTrue(text.contains("Product: Product v1"), text);
		assertTrue(text.contains("Product code: 18"), text);
		assertTrue(text.contains("Host name: " + InetAddress.getLocalHost().getHostName()), text);
	}

	@Test
	void helpWritesNoFile() {
		new KeyRequester().run(new String[] { "-help" }, "Product v1", (byte) 23, "p.keyreq", "p.jar");
		assertFalse(new File(System.getProperty("user.dir"), "p.keyreq").exists());
	}

	/** Every product's key call refuses a key; all stay in demo mode. */
	@Test
	void everyKeyRefused() {
		String key = "ABCD-EFGH-1234-5678";
		assertFalse(com.solvalio.document.BaseDocument.checkLicenseKey(key));
		assertFalse(com.solvalio.print.PdfPrinter.validateKey(key));
		assertFalse(com.solvalio.forms.FormDocument.isLicensed(key));
		assertFalse(com.solvalio.pdfText.PDFText.setKey(key));
		assertFalse(com.solvalio.viewer.PdfViewer.setKey(key));
		com.solvalio.secure.SecuredDocument.registerLicense(key);
		assertTrue(com.solvalio.logging.Log.isDemo());
		assertEquals("jPDFText v2014R2 - Demo Version", com.solvalio.pdfText.PDFText.getVersion());
	}
}
