package com.solvalio.pdf.util;

import com.solvalio.page.DocumentView;
import com.solvalio.pdf.PDFPermissionException;
import com.solvalio.pdf.PDFPermissions;
import com.solvalio.pdf.stream.ErrorMessages.Messages;

import java.awt.Component;

import javax.swing.JOptionPane;

/**
 * The viewer's checks of a document's permissions before printing and
 * before copying its text or images.
 */
public class PermissionChecker {
	/**
	 * @throws PDFPermissionException
	 *             if the document does not allow printing
	 */
	public static void checkPrint(DocumentView document) throws PDFPermissionException {
		PDFPermissions permissions = document.getPermissions();
		// A null permissions object means no restrictions, so nothing is refused.
		if (permissions != null && !permissions.isPrintAllowed()) {
			throw new PDFPermissionException(Messages.BUNDLE.get("PrintNotAllowed")); //$NON-NLS-1$
		}
	}

	/**
	 * @throws PDFPermissionException
	 *             if the document does not allow copying text and images
	 */
	public static void checkCanExtract(DocumentView document) throws PDFPermissionException {
		PDFPermissions permissions = document.getPermissions();
		// Same rule as checkPrint: null permissions allow extraction.
		if (permissions != null && !permissions.isExtractTextGraphicsAllowed()) {
			throw new PDFPermissionException(Messages.BUNDLE.get("ExtractNotAllowed")); //$NON-NLS-1$
		}
	}

	/**
	 * @return true if the document allows copying text and images; otherwise
	 *         false, after telling the user
	 */
	public static boolean canExtract(DocumentView document, Component parent) {
		try {
			checkCanExtract(document);
			return true;
		} catch (PDFPermissionException e) {
			// The dialog is modal, so false comes back only after the user closes it. A second
			// line from PermissionWarningPassword follows the message.
			JOptionPane.showMessageDialog(parent, e.getMessage() + "\n" + Messages.BUNDLE.get("PermissionWarningPassword"), //$NON-NLS-1$ //$NON-NLS-2$
					Messages.BUNDLE.get("PermissionError"), JOptionPane.WARNING_MESSAGE); //$NON-NLS-1$
			return false;
		}
	}
}
