/*
 * Checks a CMS (PKCS#7) signature in a PDF against selected byte ranges of the file. The
 * constructor parses the blob and ranges and stores any failure in a shared SignatureValidity.
 * validate() takes the first signer, reads its signed attributes and any timestamp, checks both
 * certificate chains and key usage, and prepares a Signature and, when needed, a MessageDigest.
 * hashRange() feeds file blocks into one of them, and verify() compares once and clears the
 * per-signature state.
 */
package com.solvalio.pdf.encryption;

import com.solvalio.logging.Log;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.SignatureValidity;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.stream.PdfConverter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.CRL;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1UTCTime;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTCTime;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationVerifier;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.tsp.TSPValidationException;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.util.Store;

public class Pkcs7Verifier implements SignatureValidator {
	static {
		if (Security.getProvider("BC") == null)
			Security.addProvider(new BouncyCastleProvider());
	}
	private CMSSignedData signedData;
	private Vector byteRanges;
	/**
	 * Largest end among the byte ranges; a hashed block past it flags content appended after
	 * signing.
	 */
	private int signedLength = 0;
	private Date signingDate;
	/**
	 * Content embedded in the CMS; when present, verify() hashes the range digest a second time
	 * before comparing.
	 */
	private byte[] signedContent;
	private SignerInformation signerInfo;
	private byte[] messageDigest;
	/**
	 * Made only when there is embedded content or a messageDigest attribute; hashRange() then
	 * feeds it instead of signature.
	 */
	private MessageDigest digest;
	private Signature signature;
	/**
	 * True only when the timestamp imprint matched and the token validated against its signer's
	 * certificate.
	 */
	private boolean timeStampVerified;

	private SignatureValidity validity = new SignatureValidity();

	public Pkcs7Verifier(byte[] sigData, Vector vectByteRanges, PdfObject signDate) throws PDFException {
		try {
			signedData = new CMSSignedData(sigData);

			byteRanges = vectByteRanges;
			for (int i = 0; i < byteRanges.size(); ++i) {
				signedLength = Math.max(signedLength, ((ByteRange) byteRanges.get(i)).getEnd());
			}

			if (signDate != null) {
				signingDate = PdfConverter.parsePdfDate(signDate.getName());
			}
		} catch (CMSException ex) {
			// A blob that can't be read is this signature's invalid state, the document still opens.
			Log.logException(ex);
			validity.setValidSignatureObject(false);
			validity.setException(ex, "Error reading PKCS#7 Signature: " + ex.getMessage());
		}
	}

	public SignatureValidity validate() {
		try {
			validity.setTested(true);
			if (signedData == null) {
				return validity;
			}

			if (signedData.getSignedContent() != null) {
				signedContent = (byte[]) signedData.getSignedContent().getContent();
			}

			Iterator it = signedData.getSignerInfos().getSigners().iterator();
			if (!it.hasNext()) {
				// No Signers in Signature.
				throw new PDFException("No Signers in Signature.");
			}

			// Only the first signer is used; any further signers are ignored.
			signerInfo = (SignerInformation) it.next();
			// Signing time precedence: the PDF date, then a signingTime attribute, then a verified
			// timestamp's generation time. A signingTime attribute with no readable UTCTime value
			// sets it to null.
			Date signingTime = signingDate;

			Vector vectCRLs = null;
			AttributeTable attrtable = signerInfo.getSignedAttributes();
			if (attrtable != null) {
				Attribute a = attrtable.get(CMSAttributes.messageDigest);
				if (a == null) {
					// Invalid PKCS#7 Signature
					throw new PDFException("Invalid PKCS#7 Signature.");
				}
				messageDigest = ((DEROctetString) a.getAttrValues().getObjectAt(0)).getOctets();

				// Get the revocation lists
				a = attrtable.get(new ASN1ObjectIdentifier("1.2.840.113583.1.1.8"));
				// parseCrls gives null when the attribute is absent or holds no tag-0 entry; the
				// result is also used for the timestamp chain.
				vectCRLs = parseCrls(a);

				a = attrtable.get(CMSAttributes.signingTime);
				if (a != null) {
					signingTime = getSigningTime(a);
				}
			}

			TimeStampToken tsToken = getTimeStampToken(signerInfo);
			if (tsToken != null) {
				// Set as soon as a token is present; whether it checks out is recorded separately
				// by validateTimeStamp.
				validity.setValidTimestamp(true);
				validateTimeStamp(tsToken, vectCRLs);
				if (timeStampVerified) {
					signingTime = tsToken.getTimeStampInfo().getGenTime();
				}
			}

			Store certs = signedData.getCertificates();
			// The signer certificate is the first store entry matching the signer ID; with no
			// match next() throws and the signature is recorded as unreadable.
			Iterator signerCerts = certs.getMatches(signerInfo.getSID()).iterator();
			X509Certificate cert = new JcaX509CertificateConverter().getCertificate((X509CertificateHolder) signerCerts
					.next());
			validateChain(cert, signingTime, certs, signedData.getCRLs(), vectCRLs, validity);

			// check key usage for non repudiation
			boolean[] keyusage = cert.getKeyUsage();
			if (keyusage != null) {
				if (!keyusage[0] && !keyusage[1]) { // digitalSignature |
													// nonrepudiation
					validity.setValidKeyUsage(false);
				}
			}

			// Prepare Signature Validation
			String digestAlg = AlgorithmOids.getDigestName(signerInfo.getDigestAlgOID());
			String encAlg = AlgorithmOids.getSignatureName(signerInfo.getEncryptionAlgOID());
			// The algorithm name joins the looked-up digest and encryption names with "with"; a
			// name no provider knows marks the object invalid through NoSuchAlgorithmException.
			signature = Signature.getInstance(digestAlg + "with" + encAlg);
			signature.initVerify(cert.getPublicKey());

			// Without embedded content or signed attributes nothing is hashed separately, so
			// hashRange() feeds file bytes straight into the signature.
			if (signedContent != null || messageDigest != null) {
				digest = MessageDigest.getInstance(digestAlg);
			}
		} catch (NoSuchAlgorithmException nsae) {
			validity.setValidSignatureObject(false);
			validity.setException(nsae, "Unable to verify signature algorithm.");
		} catch (InvalidKeyException ike) {
			validity.setValidSignatureObject(false);
			validity.setException(ike, "Invalid Signature Key.");
		} catch (Throwable t) {
			Log.logException(t);
			validity.setValidSignatureObject(false);
			validity.setException(t, "Error reading PKCS#7 Signature.");
		}

		return validity;
	}

	/**
	 * Returns null when there are no unsigned attributes or no timestamp token attribute;
	 * otherwise the first value is re-parsed as CMS data and wrapped as a token.
	 */
	private TimeStampToken getTimeStampToken(SignerInformation signerInfo) throws Exception {
		AttributeTable unsignedAttrs = signerInfo.getUnsignedAttributes();
		if (unsignedAttrs == null) {
			return null;
		}

		Attribute attr = unsignedAttrs.get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
		if (attr == null) {
			return null;
		}

		ASN1Encodable obj = attr.getAttrValues().getObjectAt(0);
		CMSSignedData sigTST = new CMSSignedData(obj.toASN1Primitive().getEncoded());
		return new TimeStampToken(sigTST);
	}

	/**
	 * The imprint must equal the hash of this signer's signature value under the imprint's
	 * algorithm. Flags are reset first, then each token certificate whose serial matches the token
	 * signer's serial validates the token and its chain.
	 */
	private void validateTimeStamp(TimeStampToken tsToken, Vector vectCRLs) throws Exception {
		// Check if the hash in the TimeStamp matches the signing hash
		byte[] hash1 = tsToken.getTimeStampInfo().getMessageImprintDigest();
		byte[] hash2 = MessageDigest.getInstance(tsToken.getTimeStampInfo().getMessageImprintAlgOID().toString())
				.digest(signerInfo.getSignature());
		boolean imprintValid = Arrays.equals(hash1, hash2);
		validity.setTSValid(imprintValid);
		validity.setTSValidCertificate(false);
		timeStampVerified = false;

		BigInteger serial = tsToken.getSID().getSerialNumber();
		Store certs = tsToken.getCertificates();
		Iterator it = certs.getMatches(null).iterator();
		while (it.hasNext()) {
			X509Certificate cert = new JcaX509CertificateConverter().getCertificate((X509CertificateHolder) it.next());
			if (cert.getSerialNumber().equals(serial)) {
				SignerInformationVerifier tspVerifier = new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC")
						.build(cert);
				try {
					tsToken.validate(tspVerifier);
					validity.setTSValidCertificate(true);
					timeStampVerified = imprintValid;
				} catch (TSPValidationException ex) {
					validity.setTSValidCertificate(false);
				}

				// The timestamp chain is checked into its own SignatureValidity so its errors
				// don't overwrite the signer's; only the trusted-chain flag is copied back.
				SignatureValidity tsValidity = new SignatureValidity();
				validateChain(cert, tsToken.getTimeStampInfo().getGenTime(), certs, tsToken.getCRLs(), vectCRLs,
						tsValidity);
				validity.setTSTrustedChain(tsValidity.isTrustedChain());

			}
		}
	}

	/**
	 * Returns the first value that parses as a UTCTime; other types and values that fail to parse
	 * are skipped, and null comes back when none succeed.
	 */
	private Date getSigningTime(Attribute attributes) {
		Enumeration en = attributes.getAttrValues().getObjects();
		while (en.hasMoreElements()) {
			Object o = en.nextElement();
			try {
				if (o instanceof ASN1UTCTime) {
					return ((ASN1UTCTime) o).getDate();
				} else if (o instanceof DERUTCTime) {
					return ((DERUTCTime) o).getDate();
				}
			} catch (ParseException ex) {
				// Unable to get signing time for format.
			}
		}
		return null;
	}

	/**
	 * Same clipping as the signer ranges: start 5000, length 1000 and a range 5800 to 9000 feed
	 * 200 bytes from buffer offset 800. They go to the digest when one was made, else straight to
	 * the signature.
	 */
	public SignatureValidity hashRange(byte[] bytes, int start, int length) {
		try {
			for (int i = 0; i < byteRanges.size(); ++i) {
				ByteRange brange = intersectRange(start, length, (ByteRange) byteRanges.get(i));
				if (brange != null) {
					if (digest != null) {
						digest.update(bytes, brange.getStart() - start, brange.getLength());
					} else {
						signature.update(bytes, brange.getStart() - start, brange.getLength());
					}
				}
			}

			if ((start + length) > signedLength) {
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

	private ByteRange intersectRange(int start, int length, ByteRange br2) {
		int end = start + length;

		if (br2.getStart() > end || br2.getEnd() < start) {
			return null;
		}

		int maxStart = Math.max(start, br2.getStart());
		int minEnd = Math.min(end, br2.getEnd());

		return new ByteRange(maxStart, minEnd - maxStart);
	}

	public SignatureValidity verify() {
		try {
			// With signed attributes, the signature covers their DER encoding and the file hash
			// must also equal the messageDigest attribute.
			byte[] raw = signerInfo.getEncodedSignedAttributes();
			if (raw != null) {
				signature.update(raw);

				if (signedContent != null) {
					// With embedded content the compared value is the hash of the range hash:
					// digest() returns and resets, then that result is hashed again.
					byte[] signedHash = digest.digest();
					digest.update(signedHash);
				}

				byte[] calchash = digest.digest();
				boolean validHash = Arrays.equals(calchash, messageDigest);
				boolean validSignature = signature.verify(signerInfo.getSignature());
				validity.setValidSignatureHash(validHash && validSignature);
			} else {
				// Without signed attributes, the signature covers either the range digest, with
				// embedded content, or the range bytes fed by hashRange().
				if (signedContent != null) {
					signature.update(digest.digest());
				}

				validity.setValidSignatureHash(signature.verify(signerInfo.getSignature()));
			}
		} catch (IOException bioEx) {
			validity.setValidSignatureObject(false);
			validity.setException(bioEx, "Bad PKCS#7 Signature Object.");
		} catch (SignatureException sigEx) {
			validity.setValidSignatureHash(false);
			validity.setException(sigEx, "Error Calculating Signature Hash.");
		} catch (Throwable t) {
			validity.setValidSignatureHash(false);
			validity.setException(t, "Error Calculating Signature Hash.");
		} finally {
			// Release the per-verification state.
			signedContent = null;
			signerInfo = null;
			messageDigest = null;
			digest = null;
			signature = null;
		}

		return validity;
	}

	/**
	 * Builds the chain from orgCert through certStore, then validates it at signTime against both
	 * CRL sources; every failure lands only in the given validity.
	 */
	private void validateChain(X509Certificate orgCert, Date signTime, Store certStore, Store vectCRLS,
			Vector revocationList, SignatureValidity validity) {
		try {
			Vector certs = CertificateChains.buildChain(orgCert, certStore);

			CertificateChains.validateChain(certs, signTime, vectCRLS, revocationList, validity);
		} catch (CertificateException cexp) {
			validity.setValidCertificateChain(false);
			validity.setException(cexp, "Invalid Certificates.");
		} catch (PDFException pexp) {
			validity.setValidCertificateChain(false);
			validity.setException(pexp, "Error Verifying Certificate Chain.");
		} catch (Throwable t) {
			validity.setValidCertificateChain(false);
			validity.setException(t, "Error Verifying Certificate Chain.");
		}
	}

	public SignatureValidity getValidity() {
		return validity;
	}

	/**
	 * The attribute's first value is a sequence of tagged entries: tag 0 holds DER CRLs, each
	 * decoded with an X.509 factory, and tag 1 is skipped. Returns null when no tag-0 entry
	 * exists.
	 */
	private Vector parseCrls(Attribute aCrls) throws CertificateException, CRLException, IOException {
		Vector crlVector = null;

		ASN1Set objSeq = null;
		if (aCrls != null && (objSeq = aCrls.getAttrValues()).size() > 0) {
			ASN1Sequence seqCrls = (ASN1Sequence) objSeq.getObjectAt(0);

			for (int i = 0; i < seqCrls.size(); i++) {
				DERTaggedObject objCrl = (DERTaggedObject) seqCrls.getObjectAt(i);

				switch (objCrl.getTagNo()) {
				case 0: {
					CertificateFactory cf = CertificateFactory.getInstance("X.509");
					crlVector = new Vector<CRL>();
					DERSequence derCRLs = (DERSequence) objCrl.getObject();

					for (int iCRL = 0; iCRL < derCRLs.size(); iCRL++) {
						ASN1Object obj = (ASN1Object) derCRLs.getObjectAt(iCRL);
						CRL crl = cf.generateCRL(new ByteArrayInputStream(obj.getEncoded()));
						crlVector.add(crl);
					}
					break;
				}
				case 1:
					break;
				}
			}
		}
		return crlVector;
	}

	public Certificate[] getCertificates() {
		try {
			// Returns every certificate in the CMS store, not only the signer's; any failure,
			// including a constructor that left signedData null, gives null.
			Collection coll = signedData.getCertificates().getMatches(null);

			if (coll != null) {
				JcaX509CertificateConverter conv = new JcaX509CertificateConverter();
				conv.setProvider("BC");

				int i = 0;
				Iterator it = coll.iterator();
				Certificate[] certs = new Certificate[coll.size()];

				while (it.hasNext()) {
					certs[i++] = conv.getCertificate((X509CertificateHolder) it.next());
				}

				return certs;
			}
		} catch (Exception e) {
			return null;
		}

		return null;
	}

	/**
	 * Collects the first signer's timestamp certificates; null when there are none or on any
	 * error. It also stores that signer in signerInfo, the field validate() and verify() use.
	 */
	public Certificate[] getTimeStampCertificates() {
		List certList = new ArrayList();

		try {
			Iterator it = signedData.getSignerInfos().getSigners().iterator();

			if (it.hasNext()) {
				signerInfo = (SignerInformation) it.next();
				TimeStampToken tsToken = getTimeStampToken(signerInfo);

				if (tsToken != null) {
					Collection coll = tsToken.getCertificates().getMatches(null);

					if (coll != null) {
						certList.addAll(coll);
					}
				}
			}

			if (certList.size() > 0) {
				Certificate[] certs = new Certificate[certList.size()];

				JcaX509CertificateConverter conv = new JcaX509CertificateConverter();
				conv.setProvider("BC");

				int i = 0;
				it = certList.iterator();

				while (it.hasNext()) {
					certs[i++] = conv.getCertificate((X509CertificateHolder) it.next());
				}

				return certs;
			}
		} catch (Exception e) {
			return null;
		}

		return null;
	}
}
