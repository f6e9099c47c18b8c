package com.solvalio.pdf.encryption;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Vector;

import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.solvalio.pdf.SignatureValidity;
import com.solvalio.pdf.objects.PDFString;

class Pkcs7VerifierTest {
	static KeyPair kp;
	static ContentSigner signer;
	static X509Certificate cert;
	// the signed file: everything but the 10 bytes at offset 20, where /Contents would stand
	static byte[] file = "%PDF-1.7 signed content <placeholder> and the rest of the file".getBytes(StandardCharsets.ISO_8859_1);
	static byte[] signed = new byte[file.length - 10];

	@BeforeAll
	static void makeSigner() throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		kp = kpg.generateKeyPair();
		X500Name name = new X500Name("CN=Test Signer");
		signer = new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate());
		cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
				BigInteger.ONE, new Date(System.currentTimeMillis() - 60000), new Date(System.currentTimeMillis() + 3600000), name,
				kp.getPublic()).build(signer));
		System.arraycopy(file, 0, signed, 0, 20);
		System.arraycopy(file, 30, signed, 20, file.length - 30);
	}

	static Vector ranges() {
		Vector ranges = new Vector();
		ranges.add(new ByteRange(0, 20));
		ranges.add(new ByteRange(30, file.length - 30));
		return ranges;
	}

	@Test
	void verifiesDetachedSignatureOverByteRanges() throws Exception {
		CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
		gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build()).build(signer, cert));
		gen.addCertificates(new JcaCertStore(Collections.singletonList(cert)));
		byte[] cms = gen.generate(new CMSProcessableByteArray(signed), false).getEncoded();
		Vector ranges = ranges();
		SignatureValidity good = check(cms, ranges, file);
		assertNull(good.getException());
		assertTrue(good.getValidityText().contains("has not been modified"), good.getValidityText());
		assertFalse(good.isTrustedChain());

		byte[] tampered = file.clone();
		tampered[file.length - 1] ^= 1;
		assertTrue(check(cms, ranges, tampered).getValidityText().contains("has been modified"));
		// bytes outside the ranges are not signed
		byte[] gap = file.clone();
		Arrays.fill(gap, 20, 30, (byte) '0');
		assertTrue(check(cms, ranges, gap).getValidityText().contains("has not been modified"));
	}

	@Test
	void verifiesPkcs1SignaturesWithSha1AndSha256() throws Exception {
		for (String alg : new String[] { "SHA1withRSA", "SHA256withRSA" }) {
			Signature s = Signature.getInstance(alg);
			s.initSign(kp.getPrivate());
			s.update(signed);
			byte[] contents = new DEROctetString(s.sign()).getEncoded();
			SignatureValidity good = check(new Pkcs1Verifier(new PDFString(cert.getEncoded()), now(), contents, ranges()), file);
			assertNull(good.getException(), alg);
			assertFalse(good.getValidityText().contains("expired"), good.getValidityText());
			assertTrue(good.getValidityText().contains("has not been modified"), alg + good.getValidityText());
			byte[] tampered = file.clone();
			tampered[0] ^= 1;
			SignatureValidity bad = check(new Pkcs1Verifier(new PDFString(cert.getEncoded()), null, contents, ranges()), tampered);
			assertTrue(bad.getValidityText().contains("has been modified"), alg);
		}
	}

	static PDFString now() {
		java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("'D:'yyyyMMddHHmmss'Z'");
		f.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
		return new PDFString(f.format(new Date()));
	}

	static SignatureValidity check(byte[] cms, Vector ranges, byte[] file) throws Exception {
		return check(new Pkcs7Verifier(cms, ranges, null), file);
	}

	static SignatureValidity check(SignatureValidator v, byte[] file) throws Exception {
		v.validate();
		// fed in two chunks, as a reader would
		v.hashRange(Arrays.copyOfRange(file, 0, 25), 0, 25);
		v.hashRange(Arrays.copyOfRange(file, 25, file.length), 25, file.length - 25);
		return v.verify();
	}
}
