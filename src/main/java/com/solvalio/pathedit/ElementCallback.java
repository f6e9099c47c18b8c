package com.solvalio.pathedit;

/**
 * Callback for collected elements.
 */

public interface ElementCallback {
	/**
	 * @param element the collected element to process
	 */
	void visit( PathElement element );
}
