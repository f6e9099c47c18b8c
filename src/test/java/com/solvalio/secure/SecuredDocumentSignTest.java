/*
 * Tests signing with SecuredDocument using a self-signed RSA certificate made once in makeSigner.
 * A signature added on save must verify through the library's own SignatureField data and with
 * pdfsig, and a changed byte or a damaged signature blob must be reported. The second test builds
 * a PKCS#1-signed file by hand, computing the byte range and the signature itself, and checks that
 * the library verifies it and notices a change.
 */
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

import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.solvalio.cli.ProgramStartsTest;
import com.solvalio.pdf.SigningInformation;
import com.solvalio.pdf.forms.SignatureField;

class SecuredDocumentSignTest {
	static KeyPair kp;
	static X509Certificate cert;

	@BeforeAll
	static void makeSigner() throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		kp = kpg.generateKeyPair();
		X500Name name = new X500Name("CN=Test Signer");
		// Subject and issuer are the same name, so the certificate is self-signed. It is valid
		// from one minute before now to one hour after, so it is current while the tests run.
		cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name, BigInteger.ONE,
				new Date(System.currentTimeMillis() - 60000), new Date(System.currentTimeMillis() + 3600000), name, kp.getPublic())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate())));
	}

	static String pdfsig(Path file) throws Exception {
		// Standard error is merged with standard output and read to the end; callers search the
		// text for pdfsig's verdict.
		Process p = new ProcessBuilder("pdfsig", file.toString()).redirectErrorStream(true).start();
		return new String(p.getInputStream().readAllBytes());
	}

	/** Sign on save, reopen and verify, here and with pdfsig; a changed byte in the signed range is found. */
	@Test
	void signedFileVerifiesAndTamperingShows(@TempDir Path dir) throws Exception {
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
		// written whole by writeTo, the signature covers the rewritten file
		SecuredDocument whole = new SecuredDocument(in.toString(), null);
		whole.sign(whole.createField(0, "Signature1", new Rectangle2D.Double(50, 600, 200, 50)), info);
		Path written = dir.resolve("written.pdf");
		try (java.io.OutputStream os = Files.newOutputStream(written)) {
			whole.writeTo(os);
		}
		assertTrue(pdfsig(written).contains("Signature is Valid."), pdfsig(written));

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
		// Name matches the certificate's common name and Reason the SigningInformation; M must
		// hold the signing time.
		assertEquals("Test Signer", field.getSignatureDictionary().getString("Name"));
		assertEquals("approved", field.getSignatureDictionary().getString("Reason"));
		assertNotNull(field.getSignatureDictionary().getObject("M"));
		assertTrue(pdfsig(signed).contains("Signature is Valid."), pdfsig(signed));

		String pdf = new String(bytes, StandardCharsets.ISO_8859_1);
		// Turns the first 0 of the colour operands 0 0 1 rg into 1. That byte lies inside the
		// signed range, so the digest no longer matches.
		bytes[pdf.indexOf("0 0 1 rg")] = '1';
		Path tampered = dir.resolve("tampered.pdf");
		Files.write(tampered, bytes);
		field = (SignatureField) new SecuredDocument(tampered.toString(), null).getSignatureFields().get(0);
		assertTrue(field.getSignatureData().getValidityText().contains("has been modified"));
		assertTrue(pdfsig(tampered).contains("Digest Mismatch"), pdfsig(tampered));

		// Signed again over itself, then that signature's PKCS#7 blob damaged: the file opens, the damaged one reports why, the first verifies.
		SecuredDocument twice = new SecuredDocument(signed.toString(), null);
		twice.sign(twice.createField(0, "Signature2", new Rectangle2D.Double(50, 500, 200, 50)), info);
		twice.saveAs(signed.toString());
		bytes = Files.readAllBytes(signed);
		// "/Contents <" is 11 characters, so +11 is the first hex digit of the last /Contents
		// value, which the later asserts treat as the second signature. Eight digits are
		// overwritten in place, so every offset and the ByteRange stay unchanged.
		System.arraycopy("DEADBEEF".getBytes(), 0, bytes, new String(bytes, StandardCharsets.ISO_8859_1).lastIndexOf("/Contents <") + 11, 8);
		Files.write(signed, bytes);
		java.util.Vector fields = new SecuredDocument(signed.toString(), null).getSignatureFields();
		assertTrue(((SignatureField) fields.get(0)).getSignatureData().getValidityText().startsWith("Signature is VALID"));
		assertTrue(((SignatureField) fields.get(1)).getSignatureData().getValidityText().contains("Error reading PKCS#7 Signature"));
	}

	/** A PKCS#1 signature (adbe.x509.rsa_sha1, certificate in /Cert) made over a hand-written file verifies; a changed byte fails. */
	@Test
	void pkcs1SignedFileVerifies(@TempDir Path dir) throws Exception {
		// 1200 zeros reserve 600 bytes. A 2048-bit RSA signature is 256 bytes, 260 with its DER
		// octet-string header, so it takes 520 hex digits and the rest stays zero padding.
		String zeros = "0".repeat(1200), content = "0 0 1 rg 10 10 50 50 re f";
		String[] objs = { "<< /Type /Catalog /Pages 2 0 R /AcroForm << /Fields [4 0 R] /SigFlags 3 >> >>",
				"<< /Type /Pages /Kids [3 0 R] /Count 1 /MediaBox [0 0 612 792] >>", "<< /Type /Page /Parent 2 0 R /Annots [4 0 R] /Contents 6 0 R >>",
				"<< /FT /Sig /T (Sig1) /Type /Annot /Subtype /Widget /Rect [0 0 0 0] /F 132 /P 3 0 R /V 5 0 R >>",
				"<< /Type /Sig /Filter /Adobe.PPKLite /SubFilter /adbe.x509.rsa_sha1 /M (D:" + new java.text.SimpleDateFormat("yyyyMMddHHmmssZ").format(new Date()).replaceAll("(\\d\\d)$", "'$1'")
						+ ") /Cert <" + hex(cert.getEncoded()) + "> /ByteRange [0 0000000000 0000000000 0000000000] /Contents <" + zeros + "> >>",
				"<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream" };
		String pdf = ProgramStartsTest.pdf("", objs);
		// h1 is the index of the < that opens the hex string and h2 the index just past its >, so
		// the ByteRange [0 h1 h2 rest] covers everything except the bracketed hex. The offsets are
		// taken before the replacement, which works because %010d keeps each number at the ten
		// digits of the placeholder.
		int h1 = pdf.indexOf("/Contents <") + 10, h2 = h1 + zeros.length() + 2;
		byte[] bytes = pdf.replace("[0 0000000000 0000000000 0000000000]", String.format("[0 %010d %010d %010d]", h1, h2, pdf.length() - h2))
				.getBytes(StandardCharsets.ISO_8859_1);
		java.security.Signature rsa = java.security.Signature.getInstance("SHA1withRSA");
		rsa.initSign(kp.getPrivate());
		rsa.update(bytes, 0, h1);
		rsa.update(bytes, h2, bytes.length - h2);
		// For adbe.x509.rsa_sha1 the raw RSA signature is wrapped as a DER OCTET STRING. Its hex
		// is written from h1 + 1, just after the <, over the leading zeros.
		byte[] value = hex(new DEROctetString(rsa.sign()).getEncoded()).getBytes(StandardCharsets.ISO_8859_1);
		System.arraycopy(value, 0, bytes, h1 + 1, value.length);
		Path file = dir.resolve("pkcs1.pdf");
		Files.write(file, bytes);
		String text = ((SignatureField) new SecuredDocument(file.toString(), null).getSignatureFields().get(0)).getSignatureData().getValidityText();
		assertTrue(text.contains("has not been modified") && !text.contains("expired"), text);

		// Changes a digit of the rectangle in the content stream, which follows the signature
		// dictionary and so lies in the second signed range.
		bytes[new String(bytes, StandardCharsets.ISO_8859_1).indexOf("10 10 50")] = '2';
		Files.write(file, bytes);
		text = ((SignatureField) new SecuredDocument(file.toString(), null).getSignatureFields().get(0)).getSignatureData().getValidityText();
		assertTrue(text.contains("has been modified"), text);
	}

	static String hex(byte[] b) {
		// The %0Nx pattern pads to two digits per byte, so leading zero bytes that BigInteger
		// would drop come back (bytes 00 0f give 000f). Signum 1 keeps a high first bit from
		// reading as negative.
		return String.format("%0" + b.length * 2 + "x", new BigInteger(1, b));
	}
}
