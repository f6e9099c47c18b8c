package com.solvalio.logging;

import java.applet.Applet;

/**
 * Logging and licence state for every product of the library.
 *
 * Debug output is off unless the system property "solvalio.debug" is "true". No licence key is
 * accepted: every product runs in demo mode.
 */
public class Log {

	/**
	 * Read once at class load, so setting the property later has no effect. Any case of "true"
	 * turns debug on.
	 */
	private static final boolean DEBUG = Boolean.getBoolean("solvalio.debug");

	private Log() {
	}

	/**
	 * This and the next variants all report the same flag.
	 */
	public static boolean isDebug() {
		return DEBUG;
	}

	public static boolean isDebugEnabled() {
		return DEBUG;
	}

	public static boolean isDebugMode() {
		return DEBUG;
	}

	public static boolean isEnabled() {
		return DEBUG;
	}

	public static boolean isDebugStreams() {
		return DEBUG;
	}

	/**
	 * @return true when unsupported content throws instead of being skipped
	 */
	public static boolean isStrict() {
		// Strict mode follows the debug flag: turning debug on also makes unsupported content
		// throw.
		return DEBUG;
	}

	public static void log(String message) {
		if (DEBUG) {
			System.err.println(message);
		}
	}

	public static void log(Throwable t) {
		if (DEBUG) {
			t.printStackTrace();
		}
	}

	public static void debug(String message) {
		log(message);
	}

	public static void message(String message) {
		log(message);
	}

	/**
	 * warn and error always print, unlike log, which prints only with debug on.
	 */
	public static void warn(String message) {
		System.err.println("Warning: " + message);
	}

	public static void error(String message) {
		System.err.println("Error: " + message);
	}

	/**
	 * The stack trace follows only with debug on; otherwise just this line is printed.
	 */
	public static void error(Throwable t) {
		System.err.println("Error: " + t);
		log(t);
	}

	public static void logError(Throwable t) {
		error(t);
	}

	public static void logException(Throwable t) {
		error(t);
	}

	// Licence state. No key is accepted, so each product stays in demo mode.

	public static boolean isDemo() {
		return !isLicensed();
	}

	public static boolean isDemoMode() {
		return isDemo();
	}

	public static boolean isDemoBuild() {
		return isDemo();
	}

	public static boolean isDemoVersion() {
		return isDemo();
	}

	public static boolean isWatermarkRequired() {
		return isDemo();
	}

	/**
	 * Always false, so isDemo and all its variants are always true.
	 */
	public static boolean isLicensed() {
		return false;
	}

	/**
	 * @return the licensed feature bits; none in demo mode
	 */
	public static int getLicenseFeatures() {
		return 0;
	}

	/**
	 * @return the licence flags; none in demo mode
	 */
	public static int getFlags() {
		return 0;
	}

	/**
	 * Every key is refused for every product; all the variants below delegate here.
	 */
	public static boolean checkKey(String key, byte product) {
		return false;
	}

	public static boolean validateKey(String key, byte product) {
		return checkKey(key, product);
	}

	public static boolean validateLicense(String key, byte product) {
		return checkKey(key, product);
	}

	public static boolean validateAppletKey(String key, byte product, Applet applet) {
		return checkKey(key, product);
	}

	public static boolean register(String key, byte product) {
		return checkKey(key, product);
	}

	public static boolean registerApplet(String key, byte product, Applet applet) {
		return checkKey(key, product);
	}

	public static boolean setKey(String key, byte product) {
		return checkKey(key, product);
	}

	public static boolean setAppletKey(String key, byte product, Applet applet) {
		return checkKey(key, product);
	}
}
