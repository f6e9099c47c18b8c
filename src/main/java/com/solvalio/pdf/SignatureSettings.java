package com.solvalio.pdf;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Hashtable;

import com.solvalio.logging.Log;

/**
 * The certificates signature validation trusts: those of the Java runtime's trust store.
 */
public class SignatureSettings {
	/**
	 * Filled at most once, under the class lock taken by the synchronized getter.
	 */
	private static Hashtable trusted;

	/**
	 * Trusted certificates by {@link #getUniqueIdentifier}.
	 */
	public static synchronized Hashtable getTrustedCertificates() {
		// After the first call the table is never rebuilt. A load that fails leaves it empty or
		// partly filled for the rest of the run.
		if (trusted == null) {
			trusted = new Hashtable();
			File f = new File(System.getProperty("java.home"), "lib/security/cacerts");
			try (InputStream in = new FileInputStream(f)) {
				KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
				// A null password loads the store without checking its integrity.
				ks.load(in, null);
				for (Enumeration e = ks.aliases(); e.hasMoreElements();) {
					Certificate c = ks.getCertificate((String) e.nextElement());
					if (c instanceof X509Certificate)
						trusted.put(getUniqueIdentifier((X509Certificate) c), c);
				}
			} catch (Exception e) {
				Log.error(e);
			}
		}
		return trusted;
	}

	/**
	 * The issuer and serial number, which name a certificate.
	 */
	public static String getUniqueIdentifier(X509Certificate cert) {
		// The serial is written in hex, e.g. serial 255 gives "<issuer>#ff".
		return cert.getIssuerX500Principal().getName() + '#' + cert.getSerialNumber().toString(16);
	}
}
