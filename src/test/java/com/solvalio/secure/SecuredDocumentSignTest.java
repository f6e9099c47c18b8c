package com.solvalio.secure;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.geom.Rectangle2D;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.solvalio.cli.ProgramStartsTest;
import com.solvalio.pdf.SigningInformation;
import com.solvalio.pdf.forms.SignatureField;

class SecuredDocumentSignTest {

	/** Sign on save, reopen and verify; a changed byte in the signed range is found. */
	@Test
	void signedFileVerifiesAndTamperingShows(@TempDir Path dir) throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		KeyPair kp = kpg.generateKeyPair();
		X500Name name = new X500Name("CN=Test Signer");
		X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name, BigInteger.ONE,
				new Date(System.currentTimeMillis() - 60000), new Date(System.currentTimeMillis() + 3600000), name, kp.getPublic())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate())));
		SigningInformation info = new SigningInformation(kp.getPrivate(), new Certificate[] { cert });
		info.setReason("approved");

		Path in = dir.resolve("in.pdf");
		ProgramStartsTest.writePdf(in);
		SecuredDocument doc = new SecuredDocument(in.toString(), null);
		assertFalse(doc.isSigned());
		doc.sign(doc.createField(0, "Signature1", new Rectangle2D.Double(50, 600, 200, 50)), info);
		Path signed = dir.resolve("signed.pdf");
		doc.saveAs(signed.toString());
		doc.close();

		byte[] original = Files.readAllBytes(in);
		byte[] bytes = Files.readAllBytes(signed);
		assertArrayEquals(original, Arrays.copyOf(bytes, original.length), "saved as an appended revision");
		Process check = new ProcessBuilder("qpdf", "--check", signed.toString()).redirectErrorStream(true).start();
		assertEquals(0, check.waitFor(), new String(check.getInputStream().readAllBytes()));

		SecuredDocument back = new SecuredDocument(signed.toString(), null);
		assertTrue(back.isSigned());
		SignatureField field = (SignatureField) back.getSignatureFields().get(0);
		String text = field.getSignatureData().getValidityText();
		assertTrue(text.contains("has not been modified"), text);
		assertNull(field.getSignatureData().getException(), text);
		assertEquals("Test Signer", field.getSignatureDictionary().getString("Name"));
		assertEquals("approved", field.getSignatureDictionary().getString("Reason"));
		assertNotNull(field.getSignatureDictionary().getObject("M"));

		String pdf = new String(bytes, StandardCharsets.ISO_8859_1);
		bytes[pdf.indexOf("0 0 1 rg")] = '1';
		Path tampered = dir.resolve("tampered.pdf");
		Files.write(tampered, bytes);
		field = (SignatureField) new SecuredDocument(tampered.toString(), null).getSignatureFields().get(0);
		assertTrue(field.getSignatureData().getValidityText().contains("has been modified"));
	}
}
