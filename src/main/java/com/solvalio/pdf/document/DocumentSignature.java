package com.solvalio.pdf.document;

import com.solvalio.pdf.permissions.PermissionChecker;

import java.io.File;

/**
 * A document as the annotation, form and viewer code sees it; page.DocumentView implements it.
 */
public interface DocumentSignature {
	public PermissionChecker getPermissionChecker();

	public String getModifiedId();

	public File getFile();
}
