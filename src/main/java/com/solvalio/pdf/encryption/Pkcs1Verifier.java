/*
 * Checks a raw RSA signature over selected byte ranges of a PDF, given the signer certificates and
 * a DER-wrapped signature value. The constructor parses inputs and stores any error in a shared
 * SignatureValidity. validate() prepares SHA-1 and SHA-256 verifiers and checks chain and key
 * usage, hashRange() feeds file blocks to both, and verify() decides once and drops the verifiers.
 * hashRange before validate finds no verifiers and records a hash error.
 */
package com.solvalio.pdf.encryption;

import com.solvalio.logging.Log;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.SignatureValidity;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.stream.PdfConverter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.DEROctetString;

public class Pkcs1Verifier implements SignatureValidator {

	/**
	 * Parsed certificates in input order; validate() takes index 0 as the signer's.
	 */
	private Vector certificates = new Vector();
	private byte[] signatureBytes;
	private Vector byteRanges;
	/**
	 * Largest end among the byte ranges; a hashed block reaching past it flags content appended
	 * after signing.
	 */
	private int maxRangeEnd = 0;
	private Date signingDate;

	private SignatureValidity validity = new SignatureValidity();

	/**
	 * Both verifiers exist only from validate() until verify() ends, which sets them back to null.
	 */
	private Signature sha1Signature;
	private Signature sha256Signature;

	/**
	 * Creates a PKCS#1 Signature Verifier.
	 * 
	 * @param derCert the objects containing the DER encoded signing certificate
	 * @param signingTime the signing time
	 * @param digest the DER encoded signature value
	 * @param vectByteRange the byte range
	 */
	public Pkcs1Verifier(PdfObject derCert, PdfObject signingTime, byte[] digest, Vector vectByteRange)
			throws PDFException {

		try {
			// The digest argument is a DER OCTET STRING whose contents are the signature bytes
			// checked by verify().
			signatureBytes = ((DEROctetString) new ASN1InputStream(digest).readObject()).getOctets();
			byteRanges = vectByteRange;

			if (signingTime != null) {
				signingDate = PdfConverter.parsePdfDate(signingTime.getName());
			}

			for (int i = 0; i < byteRanges.size(); i++) {
				maxRangeEnd = Math.max(maxRangeEnd, ((ByteRange) byteRanges.get(i)).getEnd());
			}

			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			// The certificate object is either an array of DER strings, added in order, or one DER
			// string.
			if (derCert instanceof PdfArray) {
				PdfArray certs = (PdfArray) derCert;

				for (int i = 0; i < certs.size(); i++) {
					PDFString certString = (PDFString) certs.getResolved(i);

					X509Certificate cert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(certString
							.getBytes()));

					certificates.add(cert);
				}
			} else {
				PDFString certString = (PDFString) derCert;

				Certificate cert = cf.generateCertificate(new ByteArrayInputStream(certString.getBytes()));
				certificates.add(cert);
			}

		} catch (CertificateException ex) {
			// Parse failures don't throw: they are stored in validity, and validate() returns
			// early when it sees them.
			validity.setValidSignatureObject(false);
			validity.setException(ex, "Invalid Certificates.");
		} catch (IOException ex) {
			validity.setValidSignatureObject(false);
			validity.setException(ex, "Invalid Signature Digest.");
		}
	}

	public SignatureValidity getValidity() {
		return validity;
	}

	/**
	 * Hash the range of bytes available into the signature validators.
	 */
	public SignatureValidity hashRange(byte[] buffer, int start, int length) {
		try {
			// buffer holds file bytes start to start+length, and each overlapping signed range is
			// fed at its offset in buffer. Example: start 1000, length 500, range 1200 to 1800
			// gives 300 bytes read from buffer offset 200. Both verifiers get the same bytes.
			for (int i = 0; i < byteRanges.size(); ++i) {
				ByteRange brange = intersectRange(start, length, (ByteRange) byteRanges.get(i));
				if (brange != null) {
					sha1Signature.update(buffer, brange.getStart() - start, brange.getLength());
					sha256Signature.update(buffer, brange.getStart() - start, brange.getLength());
				}
			}

			if ((start + length) > maxRangeEnd) {
				validity.setContentAppended(true);
			}
		} catch (SignatureException sigEx) {
			validity.setValidSignatureHash(false);
			validity.setException(sigEx, "Error Calculating Signature Hash.");
		} catch (Throwable t) {
			validity.setValidSignatureHash(false);
			validity.setException(t, "Error Calculating Signature Hash.");
		}

		return validity;
	}

	/**
	 * Clips br to the block. A range that only touches an edge of the block yields a zero-length
	 * range, which adds nothing to the hashes.
	 */
	private ByteRange intersectRange(int start, int length, ByteRange br) {
		int end = start + length;

		if (br.getStart() > end || br.getEnd() < start) {
			return null;
		}

		int maxStart = Math.max(start, br.getStart());
		int minEnd = Math.min(end, br.getEnd());

		return new ByteRange(maxStart, minEnd - maxStart);
	}

	public SignatureValidity validate() {
		try {
			validity.setTested(true);

			// Any exception encountered in the constructor invalidates the signature and we don't
			// need to bother going through without more info.
			if (validity.getException() != null) {
				return validity;
			}

			// the certificate at index 0 is the signing certificate
			PublicKey key = ((Certificate) certificates.get(0)).getPublicKey();

			// prepare the SHA-1 and SHA-256 signatures
			sha1Signature = Signature.getInstance("SHA1withRSA");
			// Both are initialised with the signer's key so verify() can try SHA-1 and then
			// SHA-256 over the same bytes.
			sha256Signature = Signature.getInstance("SHA256withRSA");

			sha1Signature.initVerify(key);
			sha256Signature.initVerify(key);

			// Validate the certificate chain
			try {
				// No revocation sources are passed; a chain failure is logged and recorded, and
				// the key usage check below still runs.
				CertificateChains.validateChain(certificates, signingDate, null, null, validity);
			} catch (Throwable t) {
				Log.logException(t);
				validity.setValidCertificateChain(false);
				validity.setException(t, "Error Validating Certificate Chain.");
			}

			// Key usage is checked on the signer's certificate only; CA certificates in the chain
			// are not held to signer key-usage rules.
			for (int i = 0; i < 1 && i < certificates.size(); ++i) {
				if (certificates.get(i) instanceof X509Certificate) {
					boolean[] keyusage = ((X509Certificate) certificates.get(i)).getKeyUsage();

					// A certificate without the key usage extension passes; one that has it must
					// set at least one of the first two bits.
					if (keyusage != null && !keyusage[0] && !keyusage[1]) {
						// digitalSignature | nonrepudiation
						validity.setValidKeyUsage(false);
					}
				}
			}

		} catch (NoSuchAlgorithmException nsae) {
			validity.setValidSignatureObject(false);
			validity.setException(nsae, "Unable to verify signature algorithm.");
		} catch (InvalidKeyException ike) {
			validity.setValidSignatureObject(false);
			validity.setException(ike, "Invalid Certificate Key.");
		} catch (Throwable t) {
			Log.logException(t);
			validity.setValidSignatureObject(false);
			validity.setException(t, "Error reading PKCS#1 Signature.");
		}

		return validity;
	}

	public SignatureValidity verify() {
		try {
			// SHA-256 is tried when SHA-1 does not verify or throws.
			if (sha1Signature.verify(signatureBytes)) {
				validity.setValidSignatureHash(true);
			} else {
				validity.setValidSignatureHash(sha256Signature.verify(signatureBytes));
			}

		} catch (SignatureException e1) {
			// SHA-1 verification failed with an error, try with SHA-256 instead
			try {
				if (sha256Signature.verify(signatureBytes)) {
					validity.setValidSignatureHash(true);
				} else {
					validity.setValidSignatureHash(false);
				}
			} catch (SignatureException e2) {
				// Only when SHA-256 also throws is the signature object itself marked invalid.
				validity.setValidSignatureObject(false);
				validity.setException(e2, "Unrecognized Signature.");
			}

		} catch (Throwable t) {
			Log.logException(t);
			validity.setValidSignatureHash(false);
			validity.setException(t, "Error Calculating Signature Hash.");
		} finally {
			// A second verify() without a fresh validate() meets null verifiers and is recorded as
			// a hash error.
			sha1Signature = null;
			sha256Signature = null;
		}

		return validity;
	}

	public Certificate[] getCertificates() {
		// Certificates come back in parse order, signer first; empty if parsing failed before any
		// was added.
		if (certificates != null) {
			return (Certificate[]) certificates.toArray(new Certificate[certificates.size()]);
		}

		return null;
	}
}
