package com.solvalio.pdf.permissions;

/**
 * Usage rights granted by a UR or UR3 signature: whether they name form rights.
 */
public class UsageRightsPermission {
	private boolean forms;

	public UsageRightsPermission(boolean forms) {
		this.forms = forms;
	}
}
