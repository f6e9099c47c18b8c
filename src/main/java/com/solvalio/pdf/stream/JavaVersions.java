package com.solvalio.pdf.stream;

/**
 * Facts about the Java runtime the library runs on.
 */
public class JavaVersions {
	private static final int VERSION = Runtime.version().feature();

	/**
	 * The feature release number, e.g. 17.
	 */
	public static int getVersion() {
		return VERSION;
	}

	public static int getMajorVersion() {
		return VERSION;
	}

	public static int getVersionNumber() {
		return VERSION;
	}

	public static boolean isDetected() {
		return VERSION > 0;
	}

	/**
	 * Java 6 or later.
	 */
	public static boolean isNewerJava() {
		return VERSION >= 6;
	}

	/**
	 * The native AWT file dialog is the usual one on macOS.
	 */
	public static boolean isAwtFileDialogPreferred() {
		return System.getProperty("os.name", "").startsWith("Mac");
	}

	/**
	 * The name new annotations carry as author: the user's login name.
	 */
	public static String getDefaultAuthor() {
		return System.getProperty("user.name", "");
	}
}
