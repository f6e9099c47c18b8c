package com.solvalio.viewer.actions;

/**
 * Opens a file with the application the system associates with it.
 */
public class LaunchAction implements AnnotationItem {
	private String file;

	/**
	 * The file name is stored as given and is not checked here.
	 */
	public LaunchAction(String file) {
		this.file = file;
	}

	public String getFile() {
		return file;
	}
}
