package com.solvalio.pdf.stream;

import java.io.File;
import java.util.Vector;

import javax.swing.filechooser.FileFilter;

/**
 * A file chooser filter that shows directories and the files with given extensions.
 */
public class ExtensionFileFilter extends FileFilter {
	/**
	 * The extensions of the image files a document can add as pages, in lower case.
	 */
	public static final Vector IMAGE_EXTENSIONS = new Vector();

	static {
		String[] ext = { "jpg", "jpeg", "png", "gif", "tif", "tiff" };
		for (int i = 0; i < ext.length; i++)
			IMAGE_EXTENSIONS.addElement(ext[i]);
	}

	private String[] extensions;
	private String description;

	public ExtensionFileFilter(String[] extensions) {
		this.extensions = extensions;
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < extensions.length; i++)
			sb.append(i > 0 ? ", *." : "*.").append(extensions[i]);
		this.description = sb.toString();
	}

	public ExtensionFileFilter(String extension, String description) {
		this.extensions = new String[] { extension };
		this.description = description;
	}

	public boolean accept(File f) {
		if (f.isDirectory())
			return true;
		for (int i = 0; i < extensions.length; i++)
			if (!FileExtensions.needsExtension(f.getName(), extensions[i]))
				return true;
		return false;
	}

	public String getDescription() {
		return description;
	}
}
