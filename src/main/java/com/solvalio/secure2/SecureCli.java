/*
 * Command-line tool that, for each PDF it is given, either removes its security or applies new
 * passwords and permissions, then saves the result to an output path. parseArgs turns the
 * arguments into a SecureOptions, adds the permission flags that other flags imply, and expands
 * the input names into a list of PDF files through PdfFileFinder. process then sets the output
 * directory, registers any key, and handles the files one at a time. When one file fails, the
 * -switch and -silent options decide whether the run stops, asks the user whether to continue, or
 * moves on. Any other failure prints a message and exits with code -1.
 */
package com.solvalio.secure2;

import com.solvalio.image.PdfFileFinder;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.PDFPassword;
import com.solvalio.pdf.permissions.BasePermissions;
import com.solvalio.pdf.stream.ObjectUtils;
import com.solvalio.secure.SecuredDocument;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

public class SecureCli {

	/**
	 * Mutable holder that parseArgs fills and process reads; it checks nothing beyond what
	 * parseArgs enforces.
	 */
	private static class SecureOptions {

		// program arguments
		private Vector inputFiles;
		/**
		 * Set only at the end of parseArgs, from the PDF files found for inputFiles.
		 */
		private Vector pdfFiles;
		private String currentOpenPassword;
		private String currentPermPassword;
		private boolean silent;
		private String outputDir;
		private File outputDirFile;
		private String outputFileName;
		private boolean overwrite;
		private boolean allPermissions;
		private String newOpenPassword;
		private String newPermPassword;
		/**
		 * Holds every permission flag the options set, not only printing.
		 */
		private BasePermissions printPermissions;
		private boolean clearSecurity;
		private boolean exitOnError;
		private String licenseKey;

		/**
		 * Permissions start with nothing granted (BasePermissions(false)), so only flags given on
		 * the command line, or implied by them, are granted.
		 */
		private SecureOptions() {
			inputFiles = new Vector();
			silent = false;
			overwrite = false;
			allPermissions = false;
			printPermissions = new BasePermissions(false);
			clearSecurity = false;
			exitOnError = false;
		}

		/**
		 * After this call outputDirFile is never null: it is the -dir directory, created with
		 * mkdirs if missing, or the current working directory otherwise.
		 */
		private void resolveOutputDir() {
			if (outputDir != null) {
				File theDir = new File(outputDir);
				if (!theDir.exists() || !theDir.isDirectory()) {
					theDir.mkdirs();
				}
				outputDirFile = theDir;
			} else {
				outputDirFile = new File(System.getProperty("user.dir"));
			}
		}
	}

	private static void printUsage() {
		System.out.println(SecuredDocument.getProductName());
		System.out.println("Usage:   jPDFSecureCLI [options...] [files...]");
		System.out.println();
		System.out.println("Options: ");
		System.out.println("-dir <dir>                 Directory for output file(s)");
		System.out.println("-overwrite                 Do not prompt before overwriting output files");
		System.out.println("-silent                    Do not print progress information to the console and");
		System.out.println("                           do not prompt to continue on error");
		System.out.println("-security <value>          Valid values are: set, clear");
		System.out.println("                           Use 'set' with setopenpwd and setpermpwd and");
		System.out.println("                           permission options. Use 'clear' with curropenpwd and");
		System.out.println("                           currpermpwd to remove all security. Default is 'set'");
		System.out.println("-setopenpwd <pwd>          Set the document's open password");
		System.out.println("-setpermpwd <pwd>          Set the document's permissions password");
		System.out.println("-curropenpwd <pwd>         Current password to open the PDF file, use if the");
		System.out.println("                           document is already encrypted");
		System.out.println("-currpermpwd <pwd>         Current permissions password to modify the permissions");

		System.out.println();
		System.out.println("Permissions: No permissions will be granted unless explicity given");
		System.out.println("-ap          Allow printing of the document");
		System.out.println("-aphr        Allow printing of the document at high resolution");
		System.out.println("                 this flag enables the following flag(s):");
		System.out.println("                 -ap");
		System.out.println("-am          Allow modification of the document");
		System.out.println("                 this flag enables the following flag(s):");
		System.out.println("                 -aa");
		System.out.println("                 -aff");
		System.out.println("                 -ama");
		System.out.println("-aa          Allow document assembly");
		System.out.println("-aeca        Allow extraction of content for accessibility");
		System.out.println("-aec         Allow extraction of content");
		System.out.println("                 this flag enables the following flag(s):");
		System.out.println("                 -aeca");
		System.out.println("-aff         Allow filling of form fields");
		System.out.println("-ama         Allow modification of annotations");
		System.out.println("                 this flag enables the following flag(s):");
		System.out.println("                 -aff");
		System.out.println("-all         Allow all permissions");

		System.out.println();
		System.out.println("-key <key>   License key to run in production mode");
	}

	private static SecureOptions parseArgs(String[] args) {

		// With no arguments the usage text is printed and the program exits with 0. A first
		// argument of -status goes to printStatus, which always exits, so parsing never goes past
		// it.
		if (args.length == 0) {
			printUsage();
			System.exit(0);
		} else if ("-status".equals(args[0])) {
			printStatus(args);
		}

		SecureOptions arguments = new SecureOptions();

		// Option names match case-insensitively. Options that take a value read args[i + 1] and
		// advance by two, so a value option given as the last argument throws
		// ArrayIndexOutOfBoundsException, which process reports before exiting with -1.
		int i = 0;
		while (i < args.length) {
			if ("-dir".equalsIgnoreCase(args[i])) {
				arguments.outputDir = args[i + 1];
				i += 2;
			} else if ("-overwrite".equalsIgnoreCase(args[i])) {
				arguments.overwrite = true;
				i++;
			} else if ("-switch".equalsIgnoreCase(args[i])) {
				// Makes a PDFException on any file end the whole run with exit code -2.
				arguments.exitOnError = true;
				i++;
			} else if ("-security".equalsIgnoreCase(args[i])) {
				// Only "clear" or "undefined" turn on clearing. Any other value, "set" included,
				// leaves the default, which applies security.
				if ("clear".equalsIgnoreCase(args[i + 1]) || "undefined".equalsIgnoreCase(args[i + 1])) {
					arguments.clearSecurity = true;
				}
				i += 2;

			} else if ("-setopenpwd".equalsIgnoreCase(args[i])) {
				arguments.newOpenPassword = args[i + 1];
				i += 2;
			} else if ("-setpermpwd".equalsIgnoreCase(args[i])) {
				arguments.newPermPassword = args[i + 1];
				i += 2;
			} else if ("-curropenpwd".equalsIgnoreCase(args[i])) {
				arguments.currentOpenPassword = args[i + 1];
				i += 2;
			} else if ("-currpermpwd".equalsIgnoreCase(args[i])) {
				arguments.currentPermPassword = args[i + 1];
				i += 2;
			} else if ("-ap".equalsIgnoreCase(args[i])) {
				arguments.printPermissions.setPrintAllowed(true);
				i++;
			} else if ("-aphr".equalsIgnoreCase(args[i])) {
				arguments.printPermissions.setPrintHighResAllowed(true);
				i++;
			} else if ("-am".equalsIgnoreCase(args[i])) {
				arguments.printPermissions.setChangeDocumentAllowed(true);
				i++;
			} else if ("-aa".equalsIgnoreCase(args[i])) {
				arguments.printPermissions.setAssembleDocumentAllowed(true);
				i++;
			} else if ("-aec".equalsIgnoreCase(args[i])) {
				arguments.printPermissions.setExtractTextGraphicsAllowed(true);
				i++;
			} else if ("-aeca".equalsIgnoreCase(args[i])) {
				arguments.printPermissions.setExtractTextGraphicsForAccessibilityAllowed(true);
				i++;
			} else if ("-ama".equalsIgnoreCase(args[i])) {
				arguments.printPermissions.setModifyAnnotsAllowed(true);
				i++;
			} else if ("-aff".equalsIgnoreCase(args[i])) {
				arguments.printPermissions.setFillFormFieldsAllowed(true);
				i++;
			} else if ("-all".equalsIgnoreCase(args[i])) {
				arguments.allPermissions = true;
				i++;
			} else if ("-silent".equalsIgnoreCase(args[i])) {
				arguments.silent = true;
				i++;
			} else if ("-key".equalsIgnoreCase(args[i])) {
				arguments.licenseKey = args[i + 1];
				i += 2;
			} else if ("-outputfilename".equalsIgnoreCase(args[i])) {
				arguments.outputFileName = args[i + 1];
				i += 2;
			} else if (args[i].startsWith("-")) {
				throw new RuntimeException(new StringBuffer("Unrecognized command line option: ").append(args[i])
						.toString());
			} else {
				arguments.inputFiles.add(args[i]);
				i++;
			}
		}

		// Implied flags are added after the loop, so the order of options on the command line does
		// not matter. For example, "-am" alone ends with change, assemble, fill-forms and
		// modify-annotations all set. -all replaces the object with one that grants everything.
		if (arguments.allPermissions) {
			arguments.printPermissions = new BasePermissions(true);
		}
		// PRINT_HIGH_RES_ALLOWED flag requires the PRINT_ALLOWED flag
		if (arguments.printPermissions.isPrintHighResAllowed()) {
			arguments.printPermissions.setPrintAllowed(true);
		}
		// EXTRACT_TEXT_GRAPHICS_FOR_ACCESSIBILITY_ALLOWED flag requires the EXTRACT_TEXT_GRAPHICS_ALLOWED flag
		if (arguments.printPermissions.isExtractTextGraphicsAllowed()) {
			arguments.printPermissions.setExtractTextGraphicsForAccessibilityAllowed(true);
		}
		// FILL_FORM_FIELDS_ALLOWED flag requires the MODIFY_ANNOTS_ALLOWED flag
		if (arguments.printPermissions.isModifyAnnotsAllowed()) {
			arguments.printPermissions.setFillFormFieldsAllowed(true);
		}
		// CHANGE_DOCUMENT_ALLOWED flag requires the ASSEMBLE_DOCUMENT_ALLOWED flag, FILL_FORM_FIELDS_ALLOWED flag and
		// MODIFY_ANNOTS_ALLOWED flag
		if (arguments.printPermissions.isChangeDocumentAllowed()) {
			arguments.printPermissions.setAssembleDocumentAllowed(true);
			arguments.printPermissions.setFillFormFieldsAllowed(true);
			arguments.printPermissions.setModifyAnnotsAllowed(true);
		}

		// inputFiles is always created by the constructor, so in practice only the empty check can
		// fail.
		if (arguments.inputFiles == null) {
			throw new RuntimeException("Missing input file.");
		} else if (arguments.inputFiles.isEmpty()) {
			throw new RuntimeException("Missing input file.");
		} else {
			// An input name that yields no PDF files is not an error by itself, but the run fails
			// if none of the names yield any.
			arguments.pdfFiles = PdfFileFinder.collectPdfFiles(arguments.inputFiles);
			if (arguments.pdfFiles.isEmpty()) {
				throw new RuntimeException(new StringBuffer("No PDF file(s) found with ")
						.append(arguments.inputFiles).toString());
			}
		}

		return arguments;
	}

	public static void main(String[] args) {
		process(args);
	}

	public static void process(String[] args) {
		try {
			int fileIdx;

			SecureOptions arguments = parseArgs(args);
			arguments.resolveOutputDir();

			// The key is registered before any file is opened.
			if (arguments.licenseKey != null) {
				registerKey(arguments.licenseKey);
			}

			for (fileIdx = 0; fileIdx < arguments.pdfFiles.size(); ++fileIdx) {
				String pdfFileName = ObjectUtils.asString(arguments.pdfFiles.get(fileIdx));

				try {
					if (!arguments.silent) {
						System.out.println(new StringBuffer("processing ").append(pdfFileName).toString());
					}

					// The open password is null when -curropenpwd was not given.
					SecuredDocument doc = new SecuredDocument(pdfFileName, new PDFPassword(arguments.currentOpenPassword));

					if (arguments.clearSecurity) {
						doc.removeSecurity(arguments.currentPermPassword);
					} else {
						doc.applySecurity(arguments.newOpenPassword, arguments.newPermPassword, arguments.printPermissions,
								arguments.currentPermPassword, 1);
					}

					File outFile = null;

					// By default the output name is the input path. -outputfilename is used only
					// when exactly one PDF file was found; with several files it is ignored.
					String outputFileName = pdfFileName;
					if (arguments.outputFileName != null && arguments.pdfFiles.size() == 1) {
						outputFileName = arguments.outputFileName;
					}

					// Because resolveOutputDir always sets outputDirFile, this branch always runs.
					// The name is cut to its part after the last separator and placed in the
					// output directory. For example, "in/a.pdf" with working directory /work
					// becomes /work/a.pdf, which can be the input file itself.
					if (arguments.outputDirFile != null) {
						int fileSepIdx = outputFileName.lastIndexOf(File.separator);
						if (fileSepIdx > 0) {
							outputFileName = outputFileName.substring(fileSepIdx + 1, outputFileName.length());
						}

						outputFileName = new File(arguments.outputDirFile, outputFileName).getCanonicalPath();
					}

					outFile = new File(outputFileName);

					// If the user declines to overwrite, the file is skipped without any message.
					if (confirmOverwrite(outFile, arguments.overwrite)) {
						doc.saveAs(outputFileName);
					}

				} catch (PDFException p) {
					// Handling a PDFException: -switch prints the error and exits with -2.
					// Otherwise, unless -silent is set, the error is reported. When there are
					// several files, the user is asked whether to continue: "y" or "yes" moves on
					// to the next file, and any other answer exits with 0. With a single file, or
					// with -silent, the loop just moves on.
					if (arguments.exitOnError) {
						System.out.println(new StringBuffer("PDFException:").append(p.getMessage()).toString());
						System.exit(-2);
					} else if (!arguments.silent) {
						System.out.println(new StringBuffer("Error processing ").append(pdfFileName).append(" ...").toString());
						System.out.println(p.getMessage());

						if (arguments.pdfFiles.size() > 1) {
							System.out.println("Continue (Y/N)?");
							BufferedReader r = new BufferedReader(new InputStreamReader(System.in));
							String answer = r.readLine();
							if ("y".equalsIgnoreCase(answer) || "yes".equalsIgnoreCase(answer)) {
								continue;
							}

							System.exit(0);
						}
					}
				}
			}

		} catch (Throwable t) {
			// Parse errors reach this point as RuntimeExceptions whose message is printed.
			// Throwables without a message print a stack trace instead. Every case exits with -1.
			if (!ObjectUtils.isEmpty(t.getMessage())) {
				System.out.println(t.getMessage());
			} else {
				t.printStackTrace();
			}
			System.exit(-1);
		}
	}

	/**
	 * Returns true at once when the file does not exist or -overwrite was given. Otherwise it
	 * prompts the user and returns true only for "y" or "yes". A null answer at end of input, or
	 * an IOException, returns false.
	 */
	private static boolean confirmOverwrite(File outFile, boolean overwrite) {
		if (outFile.exists() && !overwrite) {

			try {
				System.out.println(new StringBuffer("Overwrite ").append(outFile.getAbsolutePath()).append(" (Y/N)?").toString());
				BufferedReader r = new BufferedReader(new InputStreamReader(System.in));
				String answer = r.readLine();
				if ("y".equalsIgnoreCase(answer) || "yes".equalsIgnoreCase(answer)) {
					return true;
				} else {
					return false;
				}
			} catch (IOException e) {
				System.err.println(e.getMessage());
				return false;
			}
		}
		return true;
	}

	/**
	 * Only the exact form "-status -key <key>" registers a key. The method then prints Demo or
	 * Licensed according to Log.isDemo and always exits with 0.
	 */
	private static void printStatus(String[] args) {
		// Was a key passed?
		if (args.length == 3 && "-key".equals(args[1])) {
			registerKey(args[2]);
		}

		// Are we running in evaluation mode
		if (com.solvalio.logging.Log.isDemo())
			System.out.println("Demo");
		else
			System.out.println("Licensed");
		System.exit(0);

	}

	/**
	 * Passes the key to Log.validateKey with a fixed byte value and ignores the boolean it
	 * returns. Whether the key was accepted shows only through Log's state, for example
	 * Log.isDemo.
	 */
	private static void registerKey(String key) {
		com.solvalio.logging.Log.validateKey(key, (byte) 29);
	}
}
