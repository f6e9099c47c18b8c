package com.solvalio.pdf;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.Map;

/**
 * What a signature is made with: the signer's private key and certificate chain, the reason,
 * location and contact information written into the signature, whether it certifies the document
 * (and which changes it then permits), extra entries for the signature dictionary, and its
 * appearance.
 */
public class SigningInformation {
	private PrivateKey privateKey;
	private Certificate[] certificateChain;
	private String reason;
	private String location;
	private String contactInformation;
	/**
	 * A plain signature by default. Permissions only matter when this is true.
	 */
	private boolean certifyingSignature = false;
	/**
	 * 2 allows form filling and signing.
	 */
	private int permissions = 2;
	private Map customProperties;
	/**
	 * There is no setter. Each instance owns one appearance, and callers change it in place.
	 */
	private SignatureAppearance signatureAppearance = new SignatureAppearance();

	/**
	 * Takes the private key and its certificate chain under the given alias.
	 * 
	 * @param keyStore a loaded key store
	 * @param alias the entry holding the signer's key
	 * @param keyPassword the key's password
	 * @throws PDFException if the entry has no private key or no certificate
	 */
	public SigningInformation(KeyStore keyStore, String alias, String keyPassword) throws PDFException {
		try {
			// A key that isn't a PrivateKey fails this cast. The catch below then wraps it in a
			// PDFException like any other read error.
			privateKey = (PrivateKey) keyStore.getKey(alias, keyPassword == null ? null : keyPassword.toCharArray());
			// KeyStore returns null for an alias that holds no key entry, which the check below
			// reports.
			certificateChain = keyStore.getCertificateChain(alias);
		} catch (Exception e) {
			throw new PDFException("Error reading the signing key: " + e.getMessage(), e); //$NON-NLS-1$
		}
		// Checked after the try so that a missing key or chain gets its own message.
		if (privateKey == null || certificateChain == null || certificateChain.length == 0) {
			throw new PDFException("No private key with a certificate under alias: " + alias); //$NON-NLS-1$
		}
	}

	/**
	 * Nothing is checked here. getSignerCertificate throws on a null or empty chain.
	 */
	public SigningInformation(PrivateKey privateKey, Certificate[] certificateChain) {
		this.privateKey = privateKey;
		this.certificateChain = certificateChain;
	}

	public PrivateKey getPrivateKey() {
		return privateKey;
	}

	/**
	 * @return the chain, signer's certificate first
	 */
	public Certificate[] getCertificateChain() {
		return certificateChain;
	}

	/**
	 * @return the signer's certificate: the first of the chain
	 */
	public Certificate getSignerCertificate() {
		// Index 0 is the signer's certificate, so the chain must hold at least one entry.
		return certificateChain[0];
	}

	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getContactInformation() {
		return contactInformation;
	}

	public void setContactInformation(String contactInformation) {
		this.contactInformation = contactInformation;
	}

	/**
	 * @return true if the signature certifies the document (a DocMDP signature)
	 */
	public boolean isCertifyingSignature() {
		return certifyingSignature;
	}

	public void setCertifyingSignature(boolean certifying) {
		certifyingSignature = certifying;
	}

	/**
	 * @return the changes a certifying signature permits: 1 none, 2 form filling and signing, 3
	 *         those and annotations
	 */
	public int getPermissions() {
		return permissions;
	}

	public void setPermissions(int permissions) {
		this.permissions = permissions;
	}

	/**
	 * @return extra string entries for the signature dictionary, or null
	 */
	public Map getCustomProperties() {
		return customProperties;
	}

	public void setCustomProperties(Map customProperties) {
		this.customProperties = customProperties;
	}

	/**
	 * @return the appearance of the signed field (never null; change it in place)
	 */
	public SignatureAppearance getSignatureAppearance() {
		return signatureAppearance;
	}
}
