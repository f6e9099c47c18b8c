/*
 * Checks that a DocMDP certification level caps what a PermissionChecker allows even when every
 * BasePermissions flag grants it: level 1 blocks all changes but keeps printing and extraction,
 * level 2 adds form filling, level 3 adds annotation, and level 4 is rejected.
 */
package com.solvalio.pdf.permissions;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class PermissionCheckerTest {
	@Test
	void certificationLevelLimitsChangesEvenWhenTheFlagsAllowThem() {
		BasePermissions all = new BasePermissions();
		PermissionChecker none = new PermissionChecker(all, new DocMdpPermission(1), null);
		assertFalse(none.canModify() || none.canAnnotate() || none.canFillForms() || none.canAssemble());
		assertTrue(none.canPrint(true) && none.canExtract());
		PermissionChecker forms = new PermissionChecker(all, new DocMdpPermission(2), new UsageRightsPermission(true));
		assertTrue(forms.canFillForms());
		assertFalse(forms.canAnnotate());
		assertTrue(new PermissionChecker(all, new DocMdpPermission(3), null).canAnnotate());
		assertThrows(IllegalArgumentException.class, () -> new DocMdpPermission(4));
	}
}
