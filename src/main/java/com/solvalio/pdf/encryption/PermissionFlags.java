/*
 * Maps a PDF permission integer onto the inherited permission setters. The constructors pass
 * straight to the parent, and setPermFlag rewrites four pairs of rights on every call, whatever
 * they held before.
 */
package com.solvalio.pdf.encryption;

import com.solvalio.pdf.PDFPermissions;

public class PermissionFlags extends PDFPermissions {

	public PermissionFlags() {}

	public PermissionFlags(boolean permAllByDefault) {
		super(permAllByDefault);
	}

	public PermissionFlags(int perm, boolean permAllByDefault) {
		super(perm, permAllByDefault);
	}

	/**
	 * Each tested bit governs two rights: both are set true, then cleared together when the bit is
	 * zero. Bits are counted from 1, so bit 3 is mask 0x0004. Example: 0x0014 allows printing and
	 * extraction but denies changes and annotations.
	 */
	public void setPermFlag(int perm) {
		// bit 3 allows printing
		setPrintAllowed(true);
		setPrintHighResAllowed(true);
		if ((perm & 0x0004) == 0) {
			setPrintAllowed(false);
			setPrintHighResAllowed(false);
		}

		// bit 4 allows changing the document
		setChangeDocumentAllowed(true);
		setAssembleDocumentAllowed(true);
		if ((perm & 0x0008) == 0) {
			setChangeDocumentAllowed(false);
			setAssembleDocumentAllowed(false);
		}

		// bit 5 allows text and graphics extraction
		setExtractTextGraphicsAllowed(true);
		setExtractTextGraphicsForAccessibilityAllowed(true);
		if ((perm & 0x0010) == 0) {
			setExtractTextGraphicsAllowed(false);
			setExtractTextGraphicsForAccessibilityAllowed(false);
		}

		// bit 6 allows annotations and form fields
		setModifyAnnotsAllowed(true);
		setFillFormFieldsAllowed(true);
		if ((perm & 0x0020) == 0) {
			setModifyAnnotsAllowed(false);
			setFillFormFieldsAllowed(false);
		}
	}
}
