package com.solvalio.pdf.encryption;

import com.solvalio.pdf.SignatureValidity;

import java.security.cert.Certificate;

/**
 * Callers run validate(), then hashRange() over the file bytes in order, then verify() once.
 */
public interface SignatureValidator {

	/**
	 * Hash some of the data to the digest.
	 */
	SignatureValidity hashRange(byte[] buffer, int start, int length);

	/**
	 * Verify the hash matches the signed hash.
	 */
	SignatureValidity verify();

	/**
	 * Retrieve the current validity state.
	 */
	SignatureValidity getValidity();

	/**
	 * Prepares verification state; it must come before hashRange and verify.
	 */
	SignatureValidity validate();

	Certificate[] getCertificates();
}
