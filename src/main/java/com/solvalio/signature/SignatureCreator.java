package com.solvalio.signature;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.SigningInformation;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAKey;
import java.util.Arrays;

import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * Makes the /Contents of an adbe.pkcs7.detached signature: CMS signed data over the signed byte
 * ranges, without the content, with SHA-256 and the signer's certificate chain.
 */
public class SignatureCreator {
	/**
	 * Room left for the CMS structure and the signed attributes besides certificates and
	 * signature value.
	 */
	private static final int OVERHEAD = 1024;

	/**
	 * @return the number of bytes the signature is expected to need at most
	 */
	public static int getEstimatedSize(SigningInformation info) {
		int size = OVERHEAD;
		Certificate[] chain = info.getCertificateChain();
		// A null chain adds nothing to the estimate.
		for (int i = 0; chain != null && i < chain.length; i++) {
			try {
				size += chain[i].getEncoded().length;
			} catch (CertificateEncodingException e) {
				// A certificate that cannot be encoded is counted as 2048 bytes.
				size += 2048;
			}
		}
		PrivateKey key = info.getPrivateKey();
		// An RSA signature is as long as its modulus; a 2048-bit key needs 256 bytes. Other keys
		// are allowed 512 bytes.
		return size + (key instanceof RSAKey ? (((RSAKey) key).getModulus().bitLength() + 7) / 8 : 512);
	}

	/**
	 * Signs the bytes read from the content.
	 * 
	 * @return the DER encoded CMS signed data
	 */
	public static byte[] createSignature(SigningInformation info, InputStream content) throws PDFException, IOException {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		// Reading stops when read returns -1 or 0.
		for (int n; (n = content.read(buffer)) > 0;) {
			data.write(buffer, 0, n);
		}
		PrivateKey key = info.getPrivateKey();
		// This gives the JCA names SHA256withRSA or SHA256withECDSA; other key algorithms are used
		// as named.
		String algorithm = "RSA".equals(key.getAlgorithm()) ? "RSA" : "EC".equals(key.getAlgorithm()) ? "ECDSA" : key.getAlgorithm(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		try {
			CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
			generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
					.build(new JcaContentSignerBuilder("SHA256with" + algorithm).build(key), (X509Certificate) info.getSignerCertificate())); //$NON-NLS-1$
			// The whole chain goes into the CMS so that a verifier can build the certificate path.
			generator.addCertificates(new JcaCertStore(Arrays.asList(info.getCertificateChain())));
			// false leaves the content out, which makes the signature detached.
			return generator.generate(new CMSProcessableByteArray(data.toByteArray()), false).getEncoded();
		} catch (OperatorCreationException e) {
			throw new PDFException("Unable to sign: " + e.getMessage(), e); //$NON-NLS-1$
		} catch (CertificateEncodingException e) {
			throw new PDFException("Unable to sign: " + e.getMessage(), e); //$NON-NLS-1$
		} catch (CMSException e) {
			throw new PDFException("Unable to sign: " + e.getMessage(), e); //$NON-NLS-1$
		}
	}
}
