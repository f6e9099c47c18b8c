package com.solvalio.pdf.stream;

import com.solvalio.page.DocumentView;
import com.solvalio.pdf.PDFPermissionException;

/**
 * The check made before a page's text is handed out.
 */
public class AccessChecker {
	public static void checkTextExtraction(DocumentView document) throws PDFPermissionException {
		AnnotationUtils.checkTextAccess(document);
	}
}
