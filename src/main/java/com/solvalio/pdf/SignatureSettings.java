package com.solvalio.pdf;

import java.security.cert.X509Certificate;
import java.util.Hashtable;

/**
 * The certificates trusted when signatures are checked: a signer whose chain reaches one of them
 * is trusted.
 */
public class SignatureSettings {
	private static Hashtable trustedCertificates = new Hashtable();

	/**
	 * @return the trusted certificates, keyed by getUniqueIdentifier (the live table)
	 */
	public static Hashtable getTrustedCertificates() {
		return trustedCertificates;
	}

	/**
	 * Trusts the given certificate and every signer whose chain reaches it.
	 */
	public static void addTrustedCertificate(X509Certificate cert) {
		trustedCertificates.put(getUniqueIdentifier(cert), cert);
	}

	/**
	 * @return a key naming the certificate: its issuer and serial number
	 */
	public static String getUniqueIdentifier(X509Certificate cert) {
		return cert.getIssuerX500Principal().getName() + "#" + cert.getSerialNumber().toString(16); //$NON-NLS-1$
	}
}
