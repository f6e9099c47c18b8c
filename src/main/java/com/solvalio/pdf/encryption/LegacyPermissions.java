package com.solvalio.pdf.encryption;

/**
 * Permissions of a revision 2 security handler, where each flag bit gates two permissions.
 */
public class LegacyPermissions extends PermissionFlags {
	/**
	 * Adds no behaviour of its own; PermissionFlags reads the bits.
	 */
	public LegacyPermissions(int perm, boolean permAllByDefault) {
		super(perm, permAllByDefault);
	}
}
