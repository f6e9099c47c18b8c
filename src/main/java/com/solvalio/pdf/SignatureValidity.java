package com.solvalio.pdf;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;

/**
 * The results of checking one signature: whether it was checked, whether the signature object,
 * the hash over the signed byte ranges, the certificate chain, its trust, expiry, revocation and
 * key usage are good, whether content was appended after signing, and the time stamp's checks.
 * The verifiers set these as they go; the first error is kept with a message.
 */
public class SignatureValidity {
	/** Status: the signature and its signer are good. */
	public static final int VALID = 0;
	/** Status: the signature is intact but the signer's identity could not be confirmed. */
	public static final int UNKNOWN = 1;
	/** Status: the signature is broken, or was not checked. */
	public static final int INVALID = 2;

	private boolean tested = false;
	private boolean validSignatureObject = true;
	private boolean validSignatureHash = false;
	private boolean validCertificateChain = false;
	private boolean trustedChain = false;
	private boolean validExpiration = true;
	private boolean validRevocationList = true;
	private boolean validKeyUsage = true;
	private boolean contentAppended = false;
	private boolean validTimestamp = false;
	private boolean tsValid = false;
	private boolean tsValidCertificate = false;
	private boolean tsTrustedChain = false;
	private Throwable exception;
	private String exceptionMessage;

	public void setTested(boolean tested) {
		this.tested = tested;
	}

	public void setValidSignatureObject(boolean valid) {
		validSignatureObject = valid;
	}

	public void setValidSignatureHash(boolean valid) {
		validSignatureHash = valid;
	}

	public void setValidCertificateChain(boolean valid) {
		validCertificateChain = valid;
	}

	public boolean isTrustedChain() {
		return trustedChain;
	}

	public void setTrustedChain(boolean trusted) {
		trustedChain = trusted;
	}

	public void setValidExpiration(boolean valid) {
		validExpiration = valid;
	}

	public void setValidRevocationList(boolean valid) {
		validRevocationList = valid;
	}

	public void setValidKeyUsage(boolean valid) {
		validKeyUsage = valid;
	}

	/**
	 * @return true if the document holds content appended after the signed byte ranges
	 */
	public boolean isContentAppended() {
		return contentAppended;
	}

	public void setContentAppended(boolean appended) {
		contentAppended = appended;
	}

	public void setValidTimestamp(boolean valid) {
		validTimestamp = valid;
	}

	public void setTSValid(boolean valid) {
		tsValid = valid;
	}

	public void setTSValidCertificate(boolean valid) {
		tsValidCertificate = valid;
	}

	public void setTSTrustedChain(boolean trusted) {
		tsTrustedChain = trusted;
	}

	/**
	 * @return the first error met while checking, or null
	 */
	public Throwable getException() {
		return exception;
	}

	/**
	 * Keeps the first error and its message; later ones are ignored.
	 */
	public void setException(Throwable exception, String message) {
		if (this.exception == null) {
			this.exception = exception;
			this.exceptionMessage = message;
		}
	}

	/**
	 * @return VALID, UNKNOWN or INVALID
	 */
	public int getStatus() {
		if (!tested || exception != null || !validSignatureObject || !validSignatureHash || !validRevocationList
				|| !validKeyUsage) {
			return INVALID;
		}
		if (!validCertificateChain || !trustedChain || !validExpiration
				|| (validTimestamp && !(tsValid && tsValidCertificate))) {
			return UNKNOWN;
		}
		return VALID;
	}

	/**
	 * @return a few lines that say the status and why
	 */
	public String getValidityText() {
		int status = getStatus();
		StringBuffer sb = new StringBuffer("Signature validity is "); //$NON-NLS-1$
		sb.append(status == VALID ? "VALID" : status == UNKNOWN ? "UNKNOWN" : "INVALID").append(':'); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		if (!tested) {
			sb.append("\n- The signature has not been checked."); //$NON-NLS-1$
		}
		if (exception != null) {
			sb.append("\n- ").append(exceptionMessage != null ? exceptionMessage : exception.getMessage()); //$NON-NLS-1$
		}
		if (tested && exception == null) {
			sb.append(validSignatureHash ? "\n- The document has not been modified since it was signed." //$NON-NLS-1$
					: "\n- The document has been altered or corrupted since it was signed."); //$NON-NLS-1$
		}
		if (contentAppended) {
			sb.append("\n- The document has been changed after it was signed."); //$NON-NLS-1$
		}
		if (!validKeyUsage) {
			sb.append("\n- The signer's certificate may not be used for signing."); //$NON-NLS-1$
		}
		if (!validRevocationList) {
			sb.append("\n- The signer's certificate has been revoked."); //$NON-NLS-1$
		}
		if (!validExpiration) {
			sb.append("\n- The signer's certificate was not valid at the signing time."); //$NON-NLS-1$
		}
		if (tested && exception == null) {
			if (!validCertificateChain) {
				sb.append("\n- The signer's certificate chain could not be verified."); //$NON-NLS-1$
			} else if (!trustedChain) {
				sb.append("\n- The signer's identity is unknown: no trusted certificate in its chain."); //$NON-NLS-1$
			}
		}
		if (validTimestamp) {
			sb.append(tsValid && tsValidCertificate ? "\n- The signature has a valid time stamp." //$NON-NLS-1$
					: "\n- The signature's time stamp is not valid."); //$NON-NLS-1$
			if (!tsTrustedChain) {
				sb.append("\n- The time stamp's signer is not trusted."); //$NON-NLS-1$
			}
		}
		return sb.toString();
	}

	/**
	 * Draws a 16 by 16 status mark at the origin: a green tick for VALID, a yellow question mark
	 * for UNKNOWN, a red cross for INVALID.
	 */
	public void drawSmallIcon(Graphics2D g) {
		Graphics2D g2 = (Graphics2D) g.create();
		try {
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			int status = getStatus();
			Color fill = status == VALID ? new Color(0, 150, 0) : status == UNKNOWN ? new Color(230, 180, 0)
					: new Color(200, 0, 0);
			g2.setColor(fill);
			g2.fill(new Ellipse2D.Double(1, 1, 14, 14));
			g2.setColor(Color.white);
			g2.setStroke(new BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
			GeneralPath mark = new GeneralPath();
			if (status == VALID) {
				mark.moveTo(4.5f, 8.5f);
				mark.lineTo(7f, 11f);
				mark.lineTo(11.5f, 5f);
			} else if (status == UNKNOWN) {
				mark.moveTo(5.5f, 6f);
				mark.quadTo(5.5f, 3.5f, 8f, 3.5f);
				mark.quadTo(10.5f, 3.5f, 10.5f, 6f);
				mark.quadTo(10.5f, 7.5f, 8f, 8.5f);
				mark.lineTo(8f, 9.5f);
				mark.moveTo(8f, 12f);
				mark.lineTo(8f, 12.2f);
			} else {
				mark.moveTo(5f, 5f);
				mark.lineTo(11f, 11f);
				mark.moveTo(11f, 5f);
				mark.lineTo(5f, 11f);
			}
			g2.draw(mark);
		} finally {
			g2.dispose();
		}
	}
}
