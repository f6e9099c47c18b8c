package com.solvalio.pdf.forms;

import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import com.solvalio.page.NamedDestinations;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.SignatureValidity;
import com.solvalio.pdf.encryption.SignatureValidator;
import com.solvalio.pdf.encryption.SignatureValidatorFactory;
import com.solvalio.pdf.graphics.resources.FontCache;
import com.solvalio.pdf.graphics.resources.FontContext;
import com.solvalio.pdf.objects.PDFDictionary;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfReference;
import com.solvalio.pdf.stream.CountingOutputStream;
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
			// Only a field made from scratch gets a widget dictionary here; a given dict is used
			// as it stands. The appearance string sets Helvetica at 12 points, filled black.
			FormField.initWidgetDictionary(dict, name, FIELD_TYPE, bounds, pageHeight, new PDFDictionary(), rotation, "/Helvetica 12 Tf 0 g"); //$NON-NLS-1$
		}
		// Each new field gets its own FontCache, sharing no cached fonts with other fields.
		return new SignatureField(acroForm, parent, dict, acroForm.getFontResources(), new FontCache(), 0, 0, acroForm.getContext());
	}

	public String getType() {
		return FIELD_TYPE;
	}

	/**
	 * The signature dictionary, or null when the field isn't signed.
	 */
	public PDFDictionary getSignatureDictionary() throws PDFException {
		// V is resolved, so a reference to the dictionary counts; a V of any other kind means
		// unsigned.
		PdfObject v = dictionary == null ? null : dictionary.getResolved("V"); //$NON-NLS-1$
		return v instanceof PDFDictionary ? (PDFDictionary) v : null;
	}

	public boolean isSigned() {
		try {
			return getSignatureDictionary() != null;
		} catch (PDFException e) {
			// An unreadable V counts as unsigned, so painting and the emptiness check never throw
			// for it.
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
	 * The validator for the signature's SubFilter (see SignatureValidatorFactory).
	 */
	public SignatureValidator getValidator() throws PDFException {
		// Only a found validator is cached; an unsigned field caches nothing, so a signature added
		// later is still seen.
		if (validator == null) {
			PDFDictionary sig = getSignatureDictionary();
			if (sig == null) {
				return null;
			}
			validator = SignatureValidatorFactory.createValidator(sig);
		}
		return validator;
	}

	/**
	 * The validator, or null when the field is unsigned or its signature can't be read (for painting and clicks).
	 */
	public SignatureValidator getSignature() {
		try {
			return getValidator();
		} catch (PDFException e) {
			return null;
		}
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
		// Without appRef the widget keeps its existing AP.
		if (appRef != null) {
			PDFDictionary ap = new PDFDictionary();
			ap.put("N", appRef); //$NON-NLS-1$
			dictionary.put("AP", ap); //$NON-NLS-1$
		}
		// The cached validator read the old V; clearing it makes the next check read the new
		// signature dictionary.
		validator = null;
	}

	/**
	 * After the signed file is written, the signature is read again from V when next checked.
	 */
	public void finalizeSignature() {
		validator = null;
	}

	/**
	 * The value is the signature itself and changes only through setSignatureReferences; the
	 * value, script and XML paths below leave the field as it is.
	 */
	protected void setFieldValue(Object value) throws PDFException {
	}

	protected boolean isEmptyValue() {
		// Also empty when V can't be read, since isSigned then reports false.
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
