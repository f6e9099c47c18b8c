package com.solvalio.pdf;

import com.solvalio.pdf.permissions.BasePermissions;

/**
 * The permissions a document grants, as the public API returns them.
 */
public class PDFPermissions extends BasePermissions {
	public PDFPermissions() {
	}

	/**
	 * Both arguments are handed to BasePermissions unchanged, and their meaning is decided there.
	 */
	public PDFPermissions(boolean permAllByDefault) {
		super(permAllByDefault);
	}

	public PDFPermissions(int perm, boolean permAllByDefault) {
		super(perm, permAllByDefault);
	}
}
