package com.solvalio.pdf.annotations;


/**
 * A redaction annotation marking content to remove.
 */
public interface Redaction extends Annotatable {
	/**
	 * Redaction extends Annotatable, so it can be put on a page through the API.
	 */
	String getDisplayName();
}
