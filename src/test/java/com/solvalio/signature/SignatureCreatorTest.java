package com.solvalio.signature;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;

import com.solvalio.pdf.SignatureValidity;
import com.solvalio.pdf.SigningInformation;
import com.solvalio.pdf.encryption.Pkcs7Verifier;
import com.solvalio.pdf.encryption.SignatureValidator;
import com.solvalio.pdf.encryption.SignatureValidatorFactory;
import com.solvalio.pdf.objects.PDFDictionary;
import com.solvalio.pdf.objects.PDFName;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfInteger;
import com.solvalio.pdf.source.PDFContent;

class SignatureCreatorTest {

	/** CMS made over the byte ranges around /Contents is accepted by the validator its /SubFilter picks; a changed byte is not. */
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

		PDFDictionary sig = new PDFDictionary();
		sig.put("Filter", new PDFName("Adobe.PPKLite"));
		sig.put("SubFilter", new PDFName("adbe.pkcs7.detached"));
		sig.put("Contents", new PDFString(cms));
		PdfArray ranges = new PdfArray();
		for (int v : new int[] { 0, h1, h2, file.length - h2 }) {
			ranges.add(new PdfInteger(v));
		}
		sig.put("ByteRange", ranges);
		assertTrue(verify(sig, file).getValidityText().contains("has not been modified"));
		file[h2 + 2] ^= 1;
		assertTrue(verify(sig, file).getValidityText().contains("has been modified"));

		sig.put("SubFilter", new PDFName("ETSI.CAdES.detached"));
		SignatureValidator other = SignatureValidatorFactory.createValidator(sig);
		assertTrue(other.validate().getValidityText().contains("Unsupported Signature Handler: Adobe.PPKLite::ETSI.CAdES.detached"));
	}

	private static SignatureValidity verify(PDFDictionary sig, byte[] file) throws Exception {
		SignatureValidator v = SignatureValidatorFactory.createValidator(sig);
		assertTrue(v instanceof Pkcs7Verifier);
		v.validate();
		v.hashRange(file, 0, file.length);
		SignatureValidity validity = v.verify();
		assertNull(validity.getException(), validity.getValidityText());
		return validity;
	}
}
