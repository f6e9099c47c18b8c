package com.solvalio.viewer.actions;

/**
 * Opens a URI in the browser (a URI action).
 */
public class TextItem implements AnnotationItem {
	private String uri;

	/**
	 * Kept as a string; it is not parsed into a URI here.
	 */
	public TextItem(String uri) {
		this.uri = uri;
	}

	public String getURI() {
		return uri;
	}
}
