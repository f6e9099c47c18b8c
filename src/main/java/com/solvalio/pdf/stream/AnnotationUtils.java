package com.solvalio.pdf.stream;

import com.solvalio.page.DocumentView;
import com.solvalio.pdf.PDFPermissionException;
import com.solvalio.pdf.document.DocumentSignature;
import com.solvalio.pdf.permissions.PermissionChecker;

/**
 * The document permission checks made before a change: each throws a PDFPermissionException when
 * the document's permissions or its certifying signature don't allow the action.
 */
public class AnnotationUtils {
	private static void check(boolean allowed, String key) throws PDFPermissionException {
		if (!allowed) {
			throw new PDFPermissionException(ErrorMessages.BUNDLE.get(key));
		}
	}

	public static void checkTextAccess(DocumentView document) throws PDFPermissionException {
		check(document.getPermissionChecker().canExtract(), "ExtractNotAllowed"); //$NON-NLS-1$
	}

	public static void checkExtract(DocumentView document) throws PDFPermissionException {
		checkTextAccess(document);
	}

	public static void checkPrintAccess(DocumentView document) throws PDFPermissionException {
		check(document.getPermissionChecker().canPrint(false), "PrintNotAllowed"); //$NON-NLS-1$
	}

	public static void checkModify(DocumentView document) throws PDFPermissionException {
		check(document.getPermissionChecker().canModify(), "ModifyNotAllowed"); //$NON-NLS-1$
	}

	public static void checkAssemble(DocumentView document) throws PDFPermissionException {
		check(document.getPermissionChecker().canAssemble(), "AssembleNotAllowed"); //$NON-NLS-1$
	}

	public static void checkAnnotations(DocumentView document) throws PDFPermissionException {
		check(document.getPermissionChecker().canAnnotate(), "AnnotateNotAllowed"); //$NON-NLS-1$
	}

	/**
	 * Signing fills in a signature field, so it needs the form filling right.
	 */
	public static void checkSign(DocumentView document) throws PDFPermissionException {
		check(document.getPermissionChecker().canFillForms(), "FillFormNotAllowed"); //$NON-NLS-1$
	}

	/**
	 * Checks that a form field's value may be set.
	 */
	public static void checkDocument(DocumentSignature document) throws PDFPermissionException {
		check(permitsFormFill(document), "FillFormNotAllowed"); //$NON-NLS-1$
	}

	private static boolean permitsFormFill(DocumentSignature document) {
		return document == null || document.getPermissionChecker().canFillForms();
	}

	/**
	 * @return true when the document allows annotations to be changed; true with no document
	 */
	public static boolean permitsChanges(DocumentSignature document) {
		return document == null || document.getPermissionChecker().canAnnotate();
	}
}
