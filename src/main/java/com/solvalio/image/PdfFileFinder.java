package com.solvalio.image;

import com.solvalio.pdf.stream.ObjectUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PdfFileFinder {
	private static class WildcardFileFilter implements FileFilter {
		String glob = null;

		Pattern pattern = null;

		WildcardFileFilter(String glob) {
			this.glob = glob;
			compileGlob();
		}

		private void compileGlob() {
			if (glob == null) {
				// no pattern: accept rejects every file
			} else if ("*".equals(glob) || "*.*".equals(glob)) {
				pattern = Pattern.compile(".*");
			} else {
				String pat = glob;
				// Dots are escaped first, so the dots that the later steps add are not escaped.
				pat = pat.replaceAll("\\.", "\\\\.");
				pat = pat.replaceAll("\\*", ".*");
				// A question mark matches exactly one character.
				pat = pat.replaceAll("\\?", ".{1}");
				pattern = Pattern.compile(pat.toLowerCase(), Pattern.CASE_INSENSITIVE);
			}
		}

		public boolean accept(File file) {
			if (pattern == null) {
				return false; // default if pattern not compiled
			} else if (!file.isDirectory() && pattern.matcher(file.getName()).matches()) {
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * Collects the files named by the given paths: the files directly inside a named folder, a named file, or
	 * the files matching a wildcard.
	 * 
	 * @param chosenFiles
	 * @return the canonical paths, sorted
	 */
	public static Vector collectFiles(Vector chosenFiles) {
		Set<String> filesSet = new TreeSet<String>();
		try {
			for (int i = 0; i < chosenFiles.size(); i++) {
				String fileName = ObjectUtils.asString(chosenFiles.get(i));
				File file = new File(fileName);

				if (!file.exists()) { // might be a wildcard

					// Only the platform separator splits path from pattern, and only files
					// directly in that folder are matched.
					int index = fileName.lastIndexOf(File.separator);
					if (index >= 0) {
						String path = fileName.substring(0, index + 1);

						file = new File(path);
						String pdfWildcard = fileName.substring(index + 1);

						File[] files = file.listFiles(new WildcardFileFilter(pdfWildcard));
						if (files != null) {
							for (int j = 0; j < files.length; j++) {
								filesSet.add(files[j].getCanonicalPath());
							}
						}
					} else { // no path. Use current working directory
						// A pattern with no folder is matched against the working folder.
						String currentDirPath = System.getProperty("user.dir");
						File currentDir = new File(currentDirPath);

						File[] files = currentDir.listFiles(new WildcardFileFilter(fileName));
						if (files != null) {
							for (int j = 0; j < files.length; j++) {
								filesSet.add(files[j].getCanonicalPath());
							}
						}
					}
				} else if (file.isDirectory()) {
					// A folder that cannot be listed gives null here and is skipped.
					File[] files = file.listFiles();
					if (files != null) {
						for (int j = 0; j < files.length; j++) {
							if (!files[j].isDirectory()) {
								filesSet.add(files[j].getCanonicalPath());
							}
						}
					}
				} else { // explicit filename
					filesSet.add(file.getCanonicalPath());
				}

			}

		} catch (IOException e) {
			e.printStackTrace();
		}

		// The tree set removes duplicate paths and sorts them.
		return new Vector<String>(filesSet);
	}

	public static Vector collectPdfFiles(Vector chosenFiles) {

		Vector filesVector = collectFiles(chosenFiles);

		if (filesVector.size() > 0) { // Keep only possible PDF files
			Pattern ptn = Pattern.compile(".*\\.pdf", Pattern.CASE_INSENSITIVE);
			// Going from the end lets entries be removed without skipping any.
			for (int i = filesVector.size() - 1; i >= 0; i--) {
				String file = ObjectUtils.toText(filesVector.get(i));
				Matcher mtch = ptn.matcher(file);
				if (!mtch.matches()) {
					filesVector.remove(i);
				}
			}

		}

		return filesVector;
	}
}
