package com.solvalio.pdf.permissions;

/**
 * The changes a certifying signature allows (the P entry of its DocMDP transform parameters): 1 no
 * changes, 2 filling in forms and signing, 3 also annotations.
 */
public class DocMdpPermission {
	private int level;

	/**
	 * @throws IllegalArgumentException
	 *             for a P outside 1 to 3
	 */
	public DocMdpPermission(int p) {
		if (p < 1 || p > 3) {
			throw new IllegalArgumentException("DocMDP P " + p); //$NON-NLS-1$
		}
		level = p;
	}

	public boolean allowsFormFill() {
		return level >= 2;
	}

	public boolean allowsAnnotations() {
		return level >= 3;
	}
}
