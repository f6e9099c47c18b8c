package com.solvalio.pdf.javascript;

import org.mozilla.javascript.ScriptableObject;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.forms.SignatureField;
import com.solvalio.pdf.objects.PDFDictionary;
import com.solvalio.pdf.objects.PdfObject;

/**
 * The script "SignatureInfo" of a signature field: the signer's name, reason, location, contact
 * information and date from its signature dictionary; null entries when it isn't signed.
 */
public class SignatureInfo extends ScriptableObject {
	private PDFDictionary signature;

	public SignatureInfo() {
	}

	/**
	 * Anything that isn't a SignatureField leaves signature null, and every getter then returns
	 * null.
	 */
	public void jsConstructor(Object field) throws PDFException {
		if (field instanceof SignatureField) {
			signature = ((SignatureField) field).getSignatureDictionary();
		}
	}

	@Override
	public String getClassName() {
		return "SignatureInfo"; //$NON-NLS-1$
	}

	/**
	 * Null for an unsigned field or a missing key.
	 */
	private String entry(String key) throws PDFException {
		PdfObject o = signature == null ? null : signature.getResolved(key);
		return o == null ? null : o.getName();
	}

	public String jsGet_name() throws PDFException {
		return entry("Name"); //$NON-NLS-1$
	}

	public String jsGet_reason() throws PDFException {
		return entry("Reason"); //$NON-NLS-1$
	}

	public String jsGet_location() throws PDFException {
		return entry("Location"); //$NON-NLS-1$
	}

	public String jsGet_contactInfo() throws PDFException {
		return entry("ContactInfo"); //$NON-NLS-1$
	}

	/**
	 * The signing time as written (a PDF date string).
	 */
	public String jsGet_date() throws PDFException {
		return entry("M"); //$NON-NLS-1$
	}
}
