package com.solvalio.pdf.stream;

/**
 * The Java runtime the library runs on, read from java.specification.version ("1.6" gives 6,
 * "17" gives 17).
 */
public class JavaVersions {
	private static final int VERSION = parse(System.getProperty("java.specification.version"));

	static int parse(String v) {
		if (v == null)
			return 0;
		if (v.startsWith("1."))
			v = v.substring(2);
		int end = 0;
		while (end < v.length() && Character.isDigit(v.charAt(end)))
			end++;
		return end == 0 ? 0 : Integer.parseInt(v.substring(0, end));
	}

	/**
	 * The major version, 0 when it could not be read.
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
