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

	/**
	 * Whether the library runs inside the vendor's desktop editor, which has its own watermark
	 * text and marks its render-time watermark; never here, where it runs as a library.
	 */
	public static boolean isStudio() {
		return false;
	}

	/**
	 * Whether the watermark saved on demo pages is put in marked content (so it can be found
	 * again); always, as the save path expects.
	 */
	public static boolean useMarkedContent() {
		return true;
	}
}
