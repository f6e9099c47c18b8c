package com.solvalio.pdf.stream;

/**
 * Facts about the Java runtime the library runs on.
 */
public class JavaVersions {
	/**
	 * @return the feature release number, e.g. 17
	 */
	public static int getMajorVersion() {
		return Runtime.version().feature();
	}
}
