package com.solvalio.signature;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Vector;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;

import com.solvalio.pdf.SignatureValidity;
import com.solvalio.pdf.SigningInformation;
import com.solvalio.pdf.encryption.ByteRange;
import com.solvalio.pdf.encryption.Pkcs7Verifier;
import com.solvalio.pdf.source.PDFContent;

class SignatureCreatorTest {

	/** CMS made over the byte ranges around /Contents is accepted by the verifier; a changed byte is not. */
	@Test
	void detachedSignatureOverByteRangesVerifies() throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		KeyPair kp = kpg.generateKeyPair();
		X500Name name = new X500Name("CN=Test Signer");
		X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name, BigInteger.ONE,
				new Date(System.currentTimeMillis() - 60000), new Date(System.currentTimeMillis() + 3600000), name, kp.getPublic())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate())));
		SigningInformation info = new SigningInformation(kp.getPrivate(), new Certificate[] { cert });

		byte[] file = "%PDF-1.7 /Contents <0000000000> /ByteRange [...] %%EOF".getBytes(StandardCharsets.ISO_8859_1);
		int h1 = 19, h2 = 31; // the '<' and the byte after '>'
		byte[] cms = SignatureCreator.createSignature(info, new ByteRangeContent(new PDFContent.Bytes(file, file.length), h1, h2));
		assertTrue(cms.length <= SignatureCreator.getEstimatedSize(info));

		Vector ranges = new Vector();
		ranges.add(new ByteRange(0, h1));
		ranges.add(new ByteRange(h2, file.length - h2));
		assertTrue(verify(cms, ranges, file).getValidityText().contains("has not been modified"));
		file[h2 + 2] ^= 1;
		assertTrue(verify(cms, ranges, file).getValidityText().contains("has been modified"));
	}

	private static SignatureValidity verify(byte[] cms, Vector ranges, byte[] file) throws Exception {
		Pkcs7Verifier v = new Pkcs7Verifier(cms, ranges, null);
		v.validate();
		v.hashRange(file, 0, file.length);
		SignatureValidity validity = v.verify();
		assertNull(validity.getException(), validity.getValidityText());
		return validity;
	}
}
