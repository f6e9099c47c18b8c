package com.solvalio.pdf.common;

import javax.swing.UIManager;

/**
 * How the viewer's tool bars look on this system.
 */
public class Environment {
	/**
	 * @return true when a native look and feel is in use: tool bars then keep
	 *         its layout
	 */
	public static boolean usesNativeLayout() {
		// getLookAndFeel may return null. That counts as no native layout.
		return UIManager.getLookAndFeel() != null && UIManager.getLookAndFeel().isNativeLookAndFeel();
	}

	/**
	 * @return true when the system property solvalio.viewer.compact is true
	 */
	public static boolean usesCompactLayout() {
		// Boolean.getBoolean is true only when the property equals "true", ignoring case. A
		// missing property or any other value gives false.
		return Boolean.getBoolean("solvalio.viewer.compact"); //$NON-NLS-1$
	}

	/**
	 * @return true on Mac OS, where text fields of tool bars are centred
	 */
	public static boolean useCenteredText() {
		// The "" default keeps toLowerCase from failing when os.name is unset. Any name starting
		// with "mac" counts.
		return System.getProperty("os.name", "").toLowerCase().startsWith("mac"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
}
