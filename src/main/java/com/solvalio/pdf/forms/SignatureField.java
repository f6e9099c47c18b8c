package com.solvalio.pdf.forms;

import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import com.solvalio.page.NamedDestinations;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.SignatureValidity;
import com.solvalio.pdf.encryption.ByteRange;
import com.solvalio.pdf.encryption.Pkcs1Verifier;
import com.solvalio.pdf.encryption.Pkcs7Verifier;
import com.solvalio.pdf.encryption.SignatureValidator;
import com.solvalio.pdf.encryption.UnsupportedSignatureValidator;
import com.solvalio.pdf.graphics.resources.FontCache;
import com.solvalio.pdf.graphics.resources.FontContext;
import com.solvalio.pdf.objects.PDFDictionary;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfReference;
import com.solvalio.pdf.stream.CountingOutputStream;
import com.solvalio.pdf.stream.ObjectUtils;
import com.solvalio.xml.PropertyNode;

/**
 * A signature field (FT Sig). Once signed, V is the signature dictionary; its validator checks
 * the signature over the ByteRange of the file.
 */
public class SignatureField extends FormField {
	public final static String FIELD_TYPE = "Sig"; //$NON-NLS-1$

	private SignatureValidator validator;

	public SignatureField(AcroForm form, FormField parent, PDFDictionary dict, FontContext resources, FontCache fontCache,
			int refNum, int genNum, NamedDestinations context) throws PDFException {
		super(form, parent, dict, resources, fontCache, refNum, genNum, context);
	}

	/**
	 * A new, unsigned signature field with a widget at bounds.
	 */
	public static SignatureField create(AcroForm acroForm, FormField parent, PDFDictionary dict, String name, Rectangle2D bounds,
			double pageHeight, int rotation) throws PDFException {
		if (dict == null) {
			dict = new PDFDictionary();
			FormField.initWidgetDictionary(dict, name, FIELD_TYPE, bounds, pageHeight, new PDFDictionary(), rotation, "/Helvetica 12 Tf 0 g"); //$NON-NLS-1$
		}
		return new SignatureField(acroForm, parent, dict, acroForm.getFontResources(), new FontCache(), 0, 0, acroForm.getContext());
	}

	public String getType() {
		return FIELD_TYPE;
	}

	/**
	 * The signature dictionary, or null when the field isn't signed.
	 */
	public PDFDictionary getSignatureDictionary() throws PDFException {
		PdfObject v = dictionary == null ? null : dictionary.getResolved("V"); //$NON-NLS-1$
		return v instanceof PDFDictionary ? (PDFDictionary) v : null;
	}

	public boolean isSigned() {
		try {
			return getSignatureDictionary() != null;
		} catch (PDFException e) {
			return false;
		}
	}

	/**
	 * A signed field keeps the appearance it was signed with.
	 */
	public boolean hasFixedAppearance() {
		return isSigned();
	}

	/**
	 * The validator for the signature's SubFilter: PKCS#1 for adbe.x509.rsa_sha1, PKCS#7 for the
	 * detached and SHA-1 kinds, and one that reports the handler as unsupported otherwise.
	 */
	public SignatureValidator getValidator() throws PDFException {
		if (validator == null) {
			PDFDictionary sig = getSignatureDictionary();
			if (sig == null) {
				return null;
			}
			String filter = ObjectUtils.asString(sig.get("Filter") == null ? null : sig.get("Filter").getName()); //$NON-NLS-1$ //$NON-NLS-2$
			String subFilter = sig.get("SubFilter") == null ? null : sig.get("SubFilter").getName(); //$NON-NLS-1$ //$NON-NLS-2$
			PdfObject contents = sig.getResolved("Contents"); //$NON-NLS-1$
			byte[] bytes = contents instanceof PDFString ? ((PDFString) contents).getBytes() : new byte[0];
			Vector ranges = new Vector();
			PdfObject br = sig.getResolved("ByteRange"); //$NON-NLS-1$
			if (br instanceof PdfArray) {
				PdfArray a = (PdfArray) br;
				for (int i = 0; i + 1 < a.size(); i += 2) {
					ranges.add(new ByteRange(ObjectUtils.toInt(a.getResolved(i)), ObjectUtils.toInt(a.getResolved(i + 1))));
				}
			}
			if ("adbe.x509.rsa_sha1".equals(subFilter)) { //$NON-NLS-1$
				validator = new Pkcs1Verifier(sig.getResolved("Cert"), sig.getResolved("M"), bytes, ranges); //$NON-NLS-1$ //$NON-NLS-2$
			} else if ("adbe.pkcs7.detached".equals(subFilter) || "adbe.pkcs7.sha1".equals(subFilter) //$NON-NLS-1$ //$NON-NLS-2$
					|| "ETSI.CAdES.detached".equals(subFilter)) { //$NON-NLS-1$
				validator = new Pkcs7Verifier(bytes, ranges, sig.getResolved("M")); //$NON-NLS-1$
			} else {
				validator = new UnsupportedSignatureValidator(filter, subFilter);
			}
		}
		return validator;
	}

	public SignatureValidity getSignatureData() throws PDFException {
		SignatureValidator v = getValidator();
		return v == null ? null : v.getValidity();
	}

	/**
	 * Points V at the new signature dictionary and the widget's normal appearance at appRef.
	 */
	public void setSignatureReferences(PdfReference signatureRef, PdfReference appRef) throws PDFException {
		dictionary.put("V", signatureRef); //$NON-NLS-1$
		if (appRef != null) {
			PDFDictionary ap = new PDFDictionary();
			ap.put("N", appRef); //$NON-NLS-1$
			dictionary.put("AP", ap); //$NON-NLS-1$
		}
		validator = null;
	}

	/**
	 * After the signed file is written, the signature is read again from V when next checked.
	 */
	public void finalizeSignature() {
		validator = null;
	}

	protected void setFieldValue(Object value) throws PDFException {
	}

	protected boolean isEmptyValue() {
		return !isSigned();
	}

	protected void resetAppearance() throws PDFException {
	}

	protected void applyValue(PropertyNode data, PropertyNode templateNode) throws PDFException {
	}

	protected void applyScript(PropertyNode data, PropertyNode templateNode, String property) throws PDFException {
	}

	protected void applyTextValue(PropertyNode data, String property) {
	}

	protected void loadChild(FormField parent, PDFDictionary dict) throws PDFException {
	}

	protected void writeFieldContent(PropertyNode fieldNode) {
	}

	protected void readXml(PropertyNode fieldNode) throws PDFException {
	}

	protected void applyXmlState(PropertyNode dataNode, boolean allData) {
	}

	protected void writeFieldEntries(CountingOutputStream out) throws PDFException, IOException {
	}

	protected void appendValue(StringBuffer sb, boolean includeEmpty) throws UnsupportedEncodingException {
	}
}
