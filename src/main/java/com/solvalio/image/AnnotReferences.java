package com.solvalio.image;

import com.solvalio.document.BaseDocument;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annotation.Annotation2;
import com.solvalio.pdf.objects.PDFDictionary;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfReference;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.parser.PdfParser;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Makes the appearance streams of an annotation indirect objects of the document, so a page that
 * draws an appearance (flattening, redaction) can name it as an XObject resource. A stream held
 * directly is added to the document; one that belongs to another document is copied in.
 */
public class AnnotReferences {
	public static void fixReferences(PdfParser parser, Annotation2 annot, BaseDocument document) throws PDFException {
		PDFDictionary ap = annot.getAppearanceDictionary();
		if (ap != null) {
			// One table serves the whole walk and is passed to every copyObject call.
			fix(parser, ap, new Hashtable());
		}
	}

	/**
	 * The N, R and D entries are streams, or dictionaries of streams by appearance state.
	 */
	private static void fix(PdfParser parser, PDFDictionary dict, Hashtable copied) throws PDFException {
		Enumeration keys = dict.keys();
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			// The raw entry tells whether the value was reached through an indirect reference.
			PdfObject raw = dict.getRawObject(key);
			PdfObject value = dict.getObject(key);
			if (value instanceof PdfStream) {
				PdfReference ref = ((PdfStream) value).getReference();
				if (ref == null) {
					// A stream held directly becomes an indirect object, and the entry now holds
					// what addObject returns.
					dict.put(key, parser.addObject(value));
				} else if (ref.getDocument() != parser) {
					dict.put(key, parser.copyObject(ref, value, copied));
				}
			} else if (value instanceof PDFDictionary && !(raw instanceof PdfReference && ((PdfReference) raw).getDocument() == parser)) {
				fix(parser, (PDFDictionary) value, copied);
			}
		}
	}
}
