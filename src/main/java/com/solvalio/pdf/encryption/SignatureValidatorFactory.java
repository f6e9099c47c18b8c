package com.solvalio.pdf.encryption;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PDFDictionary;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfObject;

import java.util.Vector;

/**
 * Picks the validator for a signature dictionary by its /SubFilter: adbe.pkcs7.detached and
 * adbe.pkcs7.sha1 are PKCS#7 (CMS), adbe.x509.rsa_sha1 is PKCS#1 with the certificate in /Cert;
 * any other is unsupported.
 */
public class SignatureValidatorFactory {
	public static SignatureValidator createValidator(PDFDictionary sigDict) throws PDFException {
		PdfObject filter = sigDict.getObject("Filter"); //$NON-NLS-1$
		PdfObject subFilter = sigDict.getObject("SubFilter"); //$NON-NLS-1$
		String sub = subFilter == null ? null : subFilter.getName();
		PdfObject contents = sigDict.getObject("Contents"); //$NON-NLS-1$
		// Without a string /Contents there is nothing to verify, so the signature counts as
		// unsupported.
		if (contents instanceof PDFString) {
			byte[] data = ((PDFString) contents).getBytes();
			if ("adbe.pkcs7.detached".equals(sub) || "adbe.pkcs7.sha1".equals(sub)) { //$NON-NLS-1$ //$NON-NLS-2$
				return new Pkcs7Verifier(data, getByteRanges(sigDict), sigDict.getObject("M")); //$NON-NLS-1$
			} else if ("adbe.x509.rsa_sha1".equals(sub)) { //$NON-NLS-1$
				return new Pkcs1Verifier(sigDict.getObject("Cert"), sigDict.getObject("M"), data, getByteRanges(sigDict)); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		// Either name may be null when its entry is missing.
		return new UnsupportedSignatureValidator(filter == null ? null : filter.getName(), sub);
	}

	/**
	 * @return the /ByteRange pairs (start, length) as ByteRange objects
	 */
	private static Vector getByteRanges(PDFDictionary sigDict) throws PDFException {
		Vector ranges = new Vector();
		PdfArray array = (PdfArray) sigDict.getObject("ByteRange"); //$NON-NLS-1$
		// Entries come in pairs. An odd last one is dropped, and a missing array gives an empty
		// list.
		for (int i = 0; array != null && i + 1 < array.size(); i += 2) {
			ranges.add(new ByteRange(array.getResolved(i).getInt(), array.getResolved(i + 1).getInt()));
		}
		return ranges;
	}
}
