package com.solvalio.image;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annotation.Annotation2;
import com.solvalio.pdf.document.DocumentSignature;
import com.solvalio.pdf.document.ObjectStore;
import com.solvalio.pdf.objects.PDFDictionary;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfStream;

import java.util.Enumeration;

/**
 * Gives an annotation's dictionary and its appearance streams object numbers in the document, so
 * that a page's Annots and the XObject resources of a flattened page can refer to them.
 */
public class AnnotReferences {
	private static final String[] APPEARANCES = { "N", "R", "D" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

	public static void fixReferences(ObjectStore store, Annotation2 annot, DocumentSignature document) throws PDFException {
		PDFDictionary dict = annot.getDictionary();
		if (dict == null) {
			return;
		}
		if (dict.getReference() == null && dict.getParent() == null) {
			store.createReference(dict);
		}
		PdfObject ap = dict.getObject("AP"); //$NON-NLS-1$
		if (!(ap instanceof PDFDictionary)) {
			return;
		}
		for (int i = 0; i < APPEARANCES.length; i++) {
			PdfObject raw = ((PDFDictionary) ap).getRawObject(APPEARANCES[i]);
			if (raw instanceof PdfStream) {
				((PDFDictionary) ap).put(APPEARANCES[i], store.createReference(raw));
			} else if (raw instanceof PDFDictionary) {
				// one stream per appearance state
				PDFDictionary states = (PDFDictionary) raw;
				for (Enumeration e = states.keys(); e.hasMoreElements();) {
					String state = (String) e.nextElement();
					if (states.getRawObject(state) instanceof PdfStream) {
						states.put(state, store.createReference(states.getRawObject(state)));
					}
				}
			}
		}
	}
}
