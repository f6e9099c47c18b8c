package com.solvalio.pdf.permissions;

/**
 * The permissions of a document, read from or written to the /P flags of its encryption
 * dictionary (revision 3 and later: one bit per permission).
 */
public class BasePermissions {
	private boolean print;
	private boolean printHighRes;
	private boolean changeDocument;
	private boolean assembleDocument;
	private boolean extractTextGraphics;
	private boolean extractTextGraphicsForAccessibility;
	private boolean modifyAnnots;
	private boolean fillFormFields;

	/**
	 * Everything allowed.
	 */
	public BasePermissions() {
		this(true);
	}

	public BasePermissions(boolean permAllByDefault) {
		print = printHighRes = changeDocument = assembleDocument = permAllByDefault;
		extractTextGraphics = extractTextGraphicsForAccessibility = modifyAnnots = fillFormFields = permAllByDefault;
	}

	/**
	 * With permAllByDefault (the owner is authenticated) everything is allowed, else the flags
	 * decide.
	 */
	public BasePermissions(int perm, boolean permAllByDefault) {
		this(true);
		if (!permAllByDefault)
			setPermFlag(perm);
	}

	public void setPermFlag(int perm) {
		print = (perm & 0x0004) != 0;
		changeDocument = (perm & 0x0008) != 0;
		extractTextGraphics = (perm & 0x0010) != 0;
		modifyAnnots = (perm & 0x0020) != 0;
		fillFormFields = (perm & 0x0100) != 0;
		extractTextGraphicsForAccessibility = (perm & 0x0200) != 0;
		assembleDocument = (perm & 0x0400) != 0;
		printHighRes = (perm & 0x0800) != 0;
	}

	/**
	 * The permission bits (3-6 and 9-12) as they go into /P.
	 */
	public int getPermFlag() {
		return (print ? 0x0004 : 0) | (changeDocument ? 0x0008 : 0) | (extractTextGraphics ? 0x0010 : 0)
				| (modifyAnnots ? 0x0020 : 0) | (fillFormFields ? 0x0100 : 0) | (extractTextGraphicsForAccessibility ? 0x0200 : 0)
				| (assembleDocument ? 0x0400 : 0) | (printHighRes ? 0x0800 : 0);
	}

	public boolean isPrintAllowed() {
		return print;
	}

	public void setPrintAllowed(boolean b) {
		print = b;
	}

	public boolean isPrintHighResAllowed() {
		return printHighRes;
	}

	public void setPrintHighResAllowed(boolean b) {
		printHighRes = b;
	}

	public boolean isChangeDocumentAllowed() {
		return changeDocument;
	}

	public void setChangeDocumentAllowed(boolean b) {
		changeDocument = b;
	}

	public boolean isAssembleDocumentAllowed() {
		return assembleDocument;
	}

	public void setAssembleDocumentAllowed(boolean b) {
		assembleDocument = b;
	}

	public boolean isExtractTextGraphicsAllowed() {
		return extractTextGraphics;
	}

	public void setExtractTextGraphicsAllowed(boolean b) {
		extractTextGraphics = b;
	}

	public boolean isExtractTextGraphicsForAccessibilityAllowed() {
		return extractTextGraphicsForAccessibility;
	}

	public void setExtractTextGraphicsForAccessibilityAllowed(boolean b) {
		extractTextGraphicsForAccessibility = b;
	}

	public boolean isModifyAnnotsAllowed() {
		return modifyAnnots;
	}

	public void setModifyAnnotsAllowed(boolean b) {
		modifyAnnots = b;
	}

	public boolean isFillFormFieldsAllowed() {
		return fillFormFields;
	}

	public void setFillFormFieldsAllowed(boolean b) {
		fillFormFields = b;
	}
}
