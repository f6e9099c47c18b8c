/*
 * Answers for signature handlers that can't be checked: the constructor builds one validity
 * already marked tested and failed, and each interface method returns that same object without
 * work, except getCertificates, which returns null.
 */
package com.solvalio.pdf.encryption;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.SignatureValidity;

import java.security.cert.Certificate;

public class UnsupportedSignatureValidator implements SignatureValidator {

	private SignatureValidity validity;

	public UnsupportedSignatureValidator(String strHandler, String strSubHandler) {
		String strFullHandler = strHandler;
		// Handler X with subhandler Y is named "X::Y"; a null subhandler leaves just X.
		if (strSubHandler != null) {
			strFullHandler = strFullHandler + "::" + strSubHandler;
		}

		final String fullHandler = strFullHandler;

		// The anonymous subclass replaces the validity text with a fixed message naming the
		// handler as unknown.
		validity = new SignatureValidity() {
			public String getValidityText() {
				String ret = "Signature validity is UNKNOWN:\n" + "- Unsupported Signature Handler: " + fullHandler
						+ ".";
				return ret;
			}
		};

		validity.setTested(true);
		validity.setException(new PDFException("Unsupported Signature Handler."), "Unsupported Signature Handler: "
				+ fullHandler + ".");
	}

	public SignatureValidity getValidity() {
		return validity;
	}

	public SignatureValidity hashRange(byte[] buffer, int start, int length) {
		return validity;
	}

	public SignatureValidity verify() {
		return validity;
	}

	public SignatureValidity validate() {
		return validity;
	}

	public Certificate[] getCertificates() {
		return null;
	}
}
