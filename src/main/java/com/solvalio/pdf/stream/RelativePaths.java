package com.solvalio.pdf.stream;

import com.solvalio.pdf.source.FilePDFSource;
import com.solvalio.pdf.source.PDFSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;

/**
 * How a file written beside a document (an FDF) names the document: by its path relative to the
 * written file's folder.
 */
public class RelativePaths {
	/**
	 * @param file the file being written
	 * @param source the document's source
	 * @return the document's path relative to the file's folder, with / between the parts; the
	 *         absolute path where there is no relative one; the source's name if it is not a file
	 */
	public static String getRelativeName(File file, PDFSource source) throws IOException {
		if (!(source instanceof FilePDFSource)) {
			// A null source gives null.
			return source == null ? null : source.getName();
		}
		// Both paths are made canonical so that links and ".." are resolved alike before
		// relativizing, e.g. file /a/b/x.fdf and document /a/c/d.pdf give "../c/d.pdf".
		Path document = ((FilePDFSource) source).getFile().getCanonicalFile().toPath();
		File folder = file.getCanonicalFile().getParentFile();
		// Only a root has no parent.
		if (folder == null) {
			return document.toString().replace(File.separatorChar, '/');
		}
		try {
			return folder.toPath().relativize(document).toString().replace(File.separatorChar, '/');
		} catch (IllegalArgumentException e) {
			// Paths on different roots have no relative form.
			return document.toString().replace(File.separatorChar, '/');
		}
	}
}
