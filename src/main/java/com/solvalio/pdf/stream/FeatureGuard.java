package com.solvalio.pdf.stream;

import com.solvalio.page.DocumentView;
import com.solvalio.pdf.PDFPermissionException;

/**
 * The document permission checks made by a page before it draws, adds a field, changes
 * annotations or exports its content.
 */
public class FeatureGuard {
	public static void checkDrawing(DocumentView document) throws PDFPermissionException {
		AnnotationUtils.checkModify(document);
	}

	/**
	 * A free-text entry is made as a form field.
	 */
	public static void checkFreeText(DocumentView document) throws PDFPermissionException {
		AnnotationUtils.checkDocument(document);
	}

	public static void checkAnnotations(DocumentView document) throws PDFPermissionException {
		AnnotationUtils.checkAnnotations(document);
	}

	/**
	 * Exporting a page as an image copies its text and graphics.
	 */
	public static void checkExport(DocumentView document) throws PDFPermissionException {
		AnnotationUtils.checkExtract(document);
	}
}
