package com.solvalio.xml;

/**
 * Thrown when an XML document cannot be read into a {@link PropertyNode} tree.
 */
public class XmlParseException extends Exception {
	public XmlParseException(String message) {
		super(message);
	}

	public XmlParseException(Throwable cause) {
		// Uses the cause's message, which may be null, and keeps the cause for its stack trace.
		super(cause.getMessage(), cause);
	}
}
