package com.solvalio.pathedit;

/**
 * receives raw text strings
 */
public class TextHandler {
	/**
	 * Ignores every string it receives.
	 */
	public void handle(String txt) {
		//do nothing
	}
}
