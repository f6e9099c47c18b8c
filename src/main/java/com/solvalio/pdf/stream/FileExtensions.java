package com.solvalio.pdf.stream;

import java.io.File;

/**
 * File name extensions.
 */
public class FileExtensions {
	/**
	 * The text after the last dot of the file's name, or null when there is none.
	 */
	public static String getExtension(File f) {
		String name = f.getName();
		int dot = name.lastIndexOf('.');
		return dot <= 0 || dot == name.length() - 1 ? null : name.substring(dot + 1);
	}

	/**
	 * True when the name does not already end with the extension (case ignored).
	 */
	public static boolean needsExtension(String name, String ext) {
		return !name.toLowerCase().endsWith("." + ext.toLowerCase());
	}

	public static boolean needsExtension(File f, String ext) {
		return needsExtension(f.getName(), ext);
	}
}
