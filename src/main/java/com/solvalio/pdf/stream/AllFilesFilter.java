package com.solvalio.pdf.stream;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * A file chooser filter that shows every file.
 */
public class AllFilesFilter extends FileFilter {
	public boolean accept(File f) {
		return true;
	}

	public String getDescription() {
		return "All Files";
	}
}
