package com.solvalio.pdf;

import com.solvalio.page.DocumentView;

/**
 * Settings for running the JavaScript in documents: who decides whether a document's scripts are
 * run, whether scripts may open dialogs (popups), and whether script errors are kept quiet.
 */
public class JavaScriptSettings {
	/**
	 * Decides for each opened document whether its JavaScript is run.
	 */
	public interface JSEnabler {
		public boolean shouldEnableJS(DocumentView document);
	}

	/**
	 * One enabler for every document in the process. Null means every document's scripts run.
	 */
	private static JSEnabler jsEnabler;
	private static boolean allowPopups = false;
	/**
	 * Script errors are kept quiet unless this is turned off.
	 */
	private static boolean silenceErrors = true;

	/**
	 * @param enabler decides for each document; null runs the scripts of every document
	 */
	public static void setJSEnabler(JSEnabler enabler) {
		jsEnabler = enabler;
	}

	/**
	 * @return true if the document's JavaScript is to be run: the enabler's answer, or true if no
	 *         enabler is set
	 */
	public static boolean shouldEnableJS(DocumentView document) {
		// Read into a local once, so a setJSEnabler(null) between the check and the call can't
		// cause a NullPointerException.
		JSEnabler enabler = jsEnabler;
		return enabler == null || enabler.shouldEnableJS(document);
	}

	/**
	 * @return true if scripts may open dialogs (alerts, file choosers); off by default, as there
	 *         may be no user to answer them
	 */
	public static boolean isAllowPopups() {
		return allowPopups;
	}

	public static void setAllowPopups(boolean allow) {
		allowPopups = allow;
	}

	/**
	 * @return true if script errors (a rejected value, a failed calculation) are not shown to the
	 *         user
	 */
	public static boolean isSilenceErrors() {
		return silenceErrors;
	}

	public static void setSilenceErrors(boolean silence) {
		silenceErrors = silence;
	}
}
