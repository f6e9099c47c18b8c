package com.solvalio.pdf.stream;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * A file chooser filter that accepts folders and the files with one
 * extension.
 */
public class ExtensionFileFilter extends FileFilter {
	private final String extension;

	private final String description;

	/**
	 * @param extension
	 *            The extension without the dot, such as "pdf"
	 */
	public ExtensionFileFilter(String extension, String description) {
		this.extension = extension.toLowerCase();
		this.description = description;
	}

	public boolean accept(File f) {
		return f.isDirectory() || f.getName().toLowerCase().endsWith("." + extension); //$NON-NLS-1$
	}

	public String getDescription() {
		return description + " (*." + extension + ")"; //$NON-NLS-1$ //$NON-NLS-2$
	}

	public String getExtension() {
		return extension;
	}
}
