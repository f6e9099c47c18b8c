package com.solvalio.pdf.loupe;

/**
 * Tells the user that the document has no text to search. A viewer client
 * property under KEY replaces the search's own message.
 */
public interface NoTextNotifier {
	/**
	 * Name of the viewer client property under which a notifier is stored.
	 */
	String KEY = "NoTextNotifier"; //$NON-NLS-1$

	/**
	 * Called in place of the search's own message.
	 */
	void display();
}
