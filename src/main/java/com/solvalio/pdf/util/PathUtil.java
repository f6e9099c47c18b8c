package com.solvalio.pdf.util;

import com.solvalio.pdf.source.FilePDFSource;
import com.solvalio.pdf.source.PDFSource;
import com.solvalio.pdf.source.URLPDFSource;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Resolves the file names of remote go-to and launch actions against the
 * place the document came from.
 */
public class PathUtil {
	/**
	 * @return the folder of a file source (with a separator at the end), the
	 *         URL of a URL source up to its last slash, or null
	 */
	public static String getBasePath(PDFSource source) {
		if (source instanceof FilePDFSource) {
			// The absolute form gives a relative file name a parent; only a root has none.
			File parent = ((FilePDFSource) source).getFile().getAbsoluteFile().getParentFile();
			return parent == null ? null : parent.getPath() + File.separator;
		}
		if (source instanceof URLPDFSource) {
			String name = source.getName();
			return name.substring(0, name.lastIndexOf('/') + 1);
		}
		return null;
	}

	/**
	 * Resolves a file specification: an absolute path or URL is kept, a
	 * relative one is taken from the base path.
	 */
	public static String resolve(String file, String basePath) {
		if (file == null) {
			return null;
		}
		// A "://" after at least one character counts as a URL scheme.
		if (basePath == null || new File(file).isAbsolute() || file.indexOf("://") > 0) { //$NON-NLS-1$
			return file;
		}
		if (basePath.indexOf("://") > 0) { //$NON-NLS-1$
			try {
				return new URL(new URL(basePath), file).toString();
			} catch (MalformedURLException e) {
				return file;
			}
		}
		// File specifications use '/', which becomes the local separator.
		return new File(basePath, file.replace('/', File.separatorChar)).getPath();
	}
}
