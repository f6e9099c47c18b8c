package com.solvalio.pdf;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;

/**
 * The outcome of validating one signature: which checks passed, and the first error met.
 */
public class SignatureValidity {
	/**
	 * Until set, getValidityText reports UNKNOWN and drawSmallIcon shows the question mark.
	 */
	private boolean tested;
	/**
	 * These checks count as passed until set false. trustedChain, contentAppended and
	 * validTimestamp start false.
	 */
	private boolean validSignatureObject = true;
	private boolean validSignatureHash = true;
	private boolean validCertificateChain = true;
	private boolean trustedChain;
	private boolean validExpiration = true;
	private boolean validRevocationList = true;
	private boolean validKeyUsage = true;
	private boolean contentAppended;
	/**
	 * This flag acts as "has a time stamp". While false, the tsValid and tsValidCertificate flags
	 * are ignored everywhere.
	 */
	private boolean validTimestamp;
	private boolean tsValid = true;
	private boolean tsValidCertificate = true;
	private boolean tsTrustedChain;
	private Throwable exception;
	private String exceptionText;

	public void setTested(boolean b) {
		tested = b;
	}

	public void setValidSignatureObject(boolean b) {
		validSignatureObject = b;
	}

	public void setValidSignatureHash(boolean b) {
		validSignatureHash = b;
	}

	public void setValidCertificateChain(boolean b) {
		validCertificateChain = b;
	}

	public void setTrustedChain(boolean b) {
		trustedChain = b;
	}

	public boolean isTrustedChain() {
		return trustedChain;
	}

	public void setValidExpiration(boolean b) {
		validExpiration = b;
	}

	public void setValidRevocationList(boolean b) {
		validRevocationList = b;
	}

	public void setValidKeyUsage(boolean b) {
		validKeyUsage = b;
	}

	/**
	 * The document was changed after this signature (bytes follow the signed ranges).
	 */
	public void setContentAppended(boolean b) {
		contentAppended = b;
	}

	public boolean isContentAppended() {
		return contentAppended;
	}

	public void setValidTimestamp(boolean b) {
		validTimestamp = b;
	}

	public void setTSValid(boolean b) {
		tsValid = b;
	}

	public void setTSValidCertificate(boolean b) {
		tsValidCertificate = b;
	}

	public void setTSTrustedChain(boolean b) {
		tsTrustedChain = b;
	}

	/**
	 * Records the error and the text that explains it; a later error replaces an earlier one.
	 */
	public void setException(Throwable t, String text) {
		exception = t;
		exceptionText = text;
	}

	public Throwable getException() {
		return exception;
	}

	/**
	 * True when the signature object, its hash and its certificates are all valid.
	 */
	private boolean isValid() {
		// Trust, appended content and the time stamp's trust are left out. A signature can
		// therefore read VALID while being untrusted or followed by changes.
		return tested && exception == null && validSignatureObject && validSignatureHash && validCertificateChain
				&& validExpiration && validRevocationList && validKeyUsage && (!validTimestamp || (tsValid && tsValidCertificate));
	}

	public String getValidityText() {
		if (!tested)
			return "Signature validity is UNKNOWN:\n- The signature has not been validated.";
		StringBuffer sb = new StringBuffer(isValid() ? "Signature is VALID:" : "Signature is INVALID:");
		if (exceptionText != null)
			sb.append("\n- ").append(exceptionText);
		if (!validSignatureObject)
			sb.append("\n- The signature object is damaged.");
		// The hash line is always written, whatever the other flags say.
		sb.append(validSignatureHash ? "\n- The document has not been modified since it was signed."
				: "\n- The document has been modified since it was signed.");
		if (contentAppended)
			sb.append("\n- The document has been changed after this signature.");
		if (!validCertificateChain)
			sb.append("\n- The certificate chain is not valid.");
		if (!validExpiration)
			sb.append("\n- A certificate has expired or is not yet valid.");
		if (!validRevocationList)
			sb.append("\n- A certificate has been revoked.");
		if (!validKeyUsage)
			sb.append("\n- A certificate may not be used for signing.");
		sb.append(trustedChain ? "\n- The signer's certificate is trusted." : "\n- The signer's certificate is not trusted.");
		if (validTimestamp) {
			sb.append(tsValid && tsValidCertificate ? "\n- The signature has a valid time stamp." : "\n- The time stamp is not valid.");
			if (!tsTrustedChain)
				sb.append("\n- The time stamp certificate is not trusted.");
		}
		return sb.toString();
	}

	/**
	 * Draws a 16 by 16 mark at the origin: a green tick when valid and trusted, a yellow question
	 * mark when valid but untrusted or untested, a red cross when invalid.
	 */
	public void drawSmallIcon(Graphics2D g) {
		g.setStroke(new BasicStroke(3f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		// Invalid is tested first, so the red cross wins even over a trusted chain. Untested
		// always ends in the yellow branch.
		if (tested && !isValid()) {
			g.setColor(Color.RED);
			g.drawLine(3, 3, 13, 13);
			g.drawLine(13, 3, 3, 13);
		} else if (tested && trustedChain) {
			g.setColor(new Color(0, 160, 0));
			g.drawLine(2, 9, 6, 13);
			g.drawLine(6, 13, 14, 3);
		} else {
			g.setColor(new Color(220, 170, 0));
			// The arc starts at 180 degrees and sweeps 270 degrees clockwise inside the box from
			// (4,1) to (12,9), forming the hook of the question mark.
			g.drawArc(4, 1, 8, 8, 180, -270);
			g.drawLine(8, 9, 8, 11);
			g.fillOval(7, 13, 2, 2);
		}
	}
}
