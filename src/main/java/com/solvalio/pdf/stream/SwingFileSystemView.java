package com.solvalio.pdf.stream;

import java.io.File;
import java.io.IOException;

import javax.swing.filechooser.FileSystemView;

/**
 * The file system view for runtimes whose default view is missing.
 */
public class SwingFileSystemView extends FileSystemView {
	/**
	 * Creates "NewFolder" in dir, or "NewFolder.1", "NewFolder.2", ... when that exists.
	 */
	public File createNewFolder(File dir) throws IOException {
		File f = new File(dir, "NewFolder");
		// The first free name wins, e.g. "NewFolder.2" when "NewFolder" and "NewFolder.1" exist.
		for (int i = 1; f.exists(); i++)
			f = new File(dir, "NewFolder." + i);
		if (!f.mkdir())
			throw new IOException("Cannot create folder " + f);
		return f;
	}
}
