package com.solvalio.pdf.permissions;

/**
 * What a document allows, from its security handler's permission flags and, where present, its
 * certifying (DocMDP) signature. Usage rights (UR, UR3) only add rights a reader application
 * lacks, so they restrict nothing here.
 */
public class PermissionChecker {
	private BasePermissions permissions;
	private DocMdpPermission docMdp;

	public PermissionChecker(BasePermissions permissions, DocMdpPermission docMdp, UsageRightsPermission usageRights) {
		this.permissions = permissions == null ? new BasePermissions() : permissions;
		this.docMdp = docMdp;
	}

	/**
	 * @param highQuality
	 *            true when the pages are printed at full resolution
	 */
	public boolean canPrint(boolean highQuality) {
		return permissions.isPrintAllowed() && (!highQuality || permissions.isPrintHighResAllowed());
	}

	public boolean canModify() {
		return permissions.isChangeDocumentAllowed() && docMdp == null;
	}

	public boolean canAssemble() {
		return (permissions.isAssembleDocumentAllowed() || permissions.isChangeDocumentAllowed()) && docMdp == null;
	}

	public boolean canExtract() {
		return permissions.isExtractTextGraphicsAllowed();
	}

	public boolean canAnnotate() {
		return permissions.isModifyAnnotsAllowed() && (docMdp == null || docMdp.allowsAnnotations());
	}

	public boolean canFillForms() {
		return (permissions.isFillFormFieldsAllowed() || permissions.isModifyAnnotsAllowed())
				&& (docMdp == null || docMdp.allowsFormFill());
	}

}
