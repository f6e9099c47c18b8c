/*
 * Command-line front end that parses options into a PrintOptions holder, resolves the input paths
 * to PDF files, and passes each file with its settings and optional job attributes to PdfPrinter.
 * The main path is run, then parseArgs, then a per-file loop that builds a print-request attribute
 * set and chooses one of two PdfPrinter print calls depending on whether that set is empty.
 * Several options end the process early instead: a first argument of -status, -listprinters (which
 * exits while parsing) and -listtrays (which prints trays and returns). findMedia and printTrays
 * share findPrintService and the lazily loaded mediaClass field.
 */
package com.solvalio.printcli;

import com.solvalio.image.PdfFileFinder;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.PDFPassword;
import com.solvalio.pdf.PrintSettings;
import com.solvalio.pdf.stream.ObjectUtils;
import com.solvalio.print.PdfPrinter;

import java.awt.print.PrinterJob;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.HashPrintServiceAttributeSet;
import javax.print.attribute.PrintServiceAttributeSet;
import javax.print.attribute.standard.Copies;
import javax.print.attribute.standard.Destination;
import javax.print.attribute.standard.JobName;
import javax.print.attribute.standard.Media;
import javax.print.attribute.standard.MediaTray;
import javax.print.attribute.standard.PrinterName;

public class PrintCli {
	/**
	 * Holds the Class for Media once either tray method has loaded it, so both reuse one lookup.
	 */
	static Class mediaClass;

	/**
	 * Reached only when the first argument is -status; the key is applied only for exactly three
	 * arguments with a lowercase, exact "-key" second, and the method always ends the process with
	 * status 0.
	 */
	private static void printLicenseStatus(String[] args) {
		if (args.length == 3 && "-key".equals(args[1])) {
			applyLicenseKey(args[2]);
		}
		
		if (com.solvalio.logging.Log.isDemo()) {
			System.out.println("Demo"); //$NON-NLS-1$
		} else {
			System.out.println("Licensed"); //$NON-NLS-1$
		}
		
		System.exit(0);
	}
	

	private static void applyLicenseKey(String arg) {
		// The key type value is passed through unchanged to Log.register.
		byte keyType = 28;
		com.solvalio.logging.Log.register(arg, keyType);
	}

	public static void main(String[] args) {
		run(args);
	}

	/**
	 * Runs jPDFPrint CLI.  Loads the PDF Files and prints them out.
	 */
	public static void run(String[] args) {
		try {
			// Parsing can end the process itself (no arguments, -status, -listprinters), and any
			// exception it throws falls to the outer catch below, which exits with -1.
			PrintOptions opts = parseArgs(args);
			
			// The key is registered before any tray listing or printing, so both run under it.
			if (opts.licenseKey != null) {
				applyLicenseKey(opts.licenseKey);
			}
			
			if (opts.listTrays) {
				printTrays(opts);
				return;
			}
			
			//For each PDF file, print it to the given printer.
			for (int i = 0; i < opts.pdfFiles.size(); i++) {
				String sPDFFile = ObjectUtils.asString(opts.pdfFiles.get(i));

				try {
					if (!opts.silent) {
						System.out.println("processing " + sPDFFile); //$NON-NLS-1$
					}

					// A new printer and attribute set are built per file, so attributes never
					// carry over from one document to the next.
					PdfPrinter printer = new PdfPrinter(sPDFFile, opts.password);
					
					HashPrintRequestAttributeSet attrs = new HashPrintRequestAttributeSet();
					
					//Destination of the print job
					if (opts.outputPath != null && opts.outputPath.length() > 0) {
						attrs.add(new Destination(new File(opts.outputPath).toURI()));
					}
					
					//Name of the print job
					if (opts.jobName != null && opts.jobName.length() > 0) {
						attrs.add(new JobName(opts.jobName, null));
					}
					
					// A count of 1, 0 or a negative number adds no Copies attribute, so the job
					// uses the printer's own setting.
					if (opts.copies > 1) {
						attrs.add(new Copies(opts.copies));
					}
					
					if (opts.trayName != null) {
						Media media = findMedia(opts);
						// Returning here ends the whole run, skipping any remaining files, and the
						// process then ends normally rather than with an error status.
						if (media == null) {
							System.out.println("Did not find media tray: " +  opts.trayName);
							return;
						}
						
						attrs.add(media);
					}
					
					// Only a non-empty set selects the attribute variant; printerName may still be
					// null when -printer was not given.
					if (attrs.size() > 0) {
						printer.printToFileWithAttributes(opts.printerName, opts.settings, attrs);
					} else {
						printer.printToFile(opts.printerName, opts.settings);
					}
					
				} catch (PDFException e) {
					// Only PDFException is handled per file; -switch turns it into exit code -2,
					// while any other exception reaches the outer catch.
					if (opts.exitOnError) {
						System.out.println("PDFException:" + e.getMessage()); //$NON-NLS-1$
						System.exit(-2);
					} else if (!opts.silent) {
						System.out.println("Error processing " + sPDFFile + " ..."); //$NON-NLS-1$ //$NON-NLS-2$
						System.out.println(e.getMessage());
				
						// The prompt appears only with several files and without -silent; with
						// -silent and no -switch the failed file is skipped quietly.
						if (opts.pdfFiles.size() > 1) {
							System.out.println("Continue (Y/N)?"); //$NON-NLS-1$

							BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
							String s = stdin.readLine();
							// At end of input readLine returns null, which matches neither answer,
							// so the process exits with status 0.
							if (!("y".equalsIgnoreCase(s)) && !("yes".equalsIgnoreCase(s))) {
								System.exit(0);
							}
						}
					}
				}
			}

		} catch (Throwable t) {
			// A message is preferred; the stack trace is printed only when the message is null or
			// empty, and exit code -1 follows in both cases.
			if (!ObjectUtils.isNullOrEmpty(t.getMessage())) {
				System.out.println(t.getMessage());
			} else {
				t.printStackTrace();
			}
			System.exit(-1);
		}
	}

	private static PrintOptions parseArgs(String[] args) {
		if (args.length == 0) {
			printUsage();
			System.exit(0);
		} else if ("-status".equals(args[0])) {
			printLicenseStatus(args);
		}

		PrintOptions opts = new PrintOptions();
		int i = 0;
		// Each option with a value reads args[i + 1] and advances by two; if the value is missing,
		// the out-of-bounds exception reaches run's catch and ends the process with -1.
		while (i < args.length) { //while there are more args to parse
			//Printer name (exact)
			if ("-printer".equalsIgnoreCase(args[i])) { 
				opts.printerName = args[i + 1];
				i += 2;
			} else if ("-switch".equalsIgnoreCase(args[i])) { //exit on first error 
				opts.exitOnError = true;
				i++;
			} else if ("-shrink".equalsIgnoreCase(args[i])) { //Shrink to fit best during print
				// Only "f" or "false" (any case) changes this flag; any other value, including
				// "t", leaves it as PrintSettings created it. -center and -autorotate follow the
				// same pattern, while -expand changes its flag only on "t" or "true".
				if (args[i + 1].toLowerCase().equals("f") || args[i + 1].toLowerCase().equals("false")) { //$NON-NLS-1$ //$NON-NLS-2$
					opts.settings.m_ShrinkToMargins = false;
				}
				i += 2;
			} else if ("-expand".equalsIgnoreCase(args[i])) { //Expand to fill printers page
				if (args[i + 1].toLowerCase().equals("t") || args[i + 1].toLowerCase().equals("true")) { //$NON-NLS-1$ //$NON-NLS-2$
					opts.settings.m_ExpandToMargins = true;
				}
				i += 2;
			} else if ("-center".equalsIgnoreCase(args[i])) { //Center the print job on the page during print
				if (args[i + 1].toLowerCase().equals("f") || args[i + 1].toLowerCase().equals("false")) { //$NON-NLS-1$ //$NON-NLS-2$
					opts.settings.m_CenterInPage = false;
				}
				i += 2;
			} else if ("-autorotate".equalsIgnoreCase(args[i])) { //Rotate to landscape or portrait for best fit
				if (args[i + 1].toLowerCase().equals("f") || args[i + 1].toLowerCase().equals("false")) { //$NON-NLS-1$ //$NON-NLS-2$
					opts.settings.m_AutoRotate = false;
				}
				i += 2;
			} else if ("-pwd".equalsIgnoreCase(args[i])) { //password used to open pdf document
				opts.password = new PDFPassword(args[i + 1]);
				i += 2;
			} else if ("-silent".equalsIgnoreCase(args[i])) { //Does not display informational messages
																// or prompts
				opts.silent = true;
				i++;
			} else if ("-jobname".equalsIgnoreCase(args[i])) {
				opts.jobName = args[i + 1];
				i += 2;
			} else if ("-outfile".equalsIgnoreCase(args[i])) {
				opts.outputPath = args[i + 1];
				i += 2;
			} else if ("-key".equalsIgnoreCase(args[i])) {
				opts.licenseKey = args[i + 1];
				i += 2;
			} else if ("-tray".equalsIgnoreCase(args[i])) {
				opts.trayName = args[i + 1];
				i += 2;
			} else if ("-listprinters".equalsIgnoreCase(args[i])) {
				// Exits immediately, so arguments after -listprinters are never parsed, though an
				// invalid argument before it has already stopped parsing with an exception.
				listPrinters();
				System.exit(0);
			} else if ("-listtrays".equalsIgnoreCase(args[i])) {
				opts.listTrays = true;
				i++;
			} else if (args[i].equalsIgnoreCase("-copies")) {
				try {
					// i is advanced only after a successful parse; a non-numeric value such as
					// "two" is rethrown with the text included.
					opts.copies = Integer.parseInt(args[i+1]);
					i+=2;
				} catch (NumberFormatException e) {
					throw new RuntimeException("Invalid copies argument: " + args[i+1]);
				}
			} else if (args[i].startsWith("-")) {
				throw new RuntimeException("Unrecognized command line option: " + args[i]);
			} else { //Add all the input files to the input paths
				opts.inputPaths.add(args[i]);
				i += 1;
			}
		}
		
		// Tray listing needs no input files, so pdfFiles stays null in that mode.
		if (!opts.listTrays) {
			if (opts.inputPaths == null || opts.inputPaths.isEmpty()) {
				throw new RuntimeException("Missing input file."); //$NON-NLS-1$
			}
	
			// Paths are resolved to the actual PDF files here, and an empty result is an error
			// even when input paths were given.
			opts.pdfFiles = PdfFileFinder.collectPdfFiles(opts.inputPaths);
			
			//Always expect at least one document.  If there isn't one, then we exit with an error
			if (opts.pdfFiles.isEmpty()) {
				throw new RuntimeException("No PDF file(s) found with " + opts.inputPaths); //$NON-NLS-1$
			}
		}
		
		return opts;
	}

	private static void printUsage() {
		System.out.println(PdfPrinter.getVersion());
		System.out.println("Usage:   jPDFPrintCLI [options...] [files...]"); //$NON-NLS-1$
		System.out.println("         jPDFPrintCLI -listprinters");			 //$NON-NLS-1$
		System.out.println("         jPDFPrintCLI -listtrays -printer <printer>");  //$NON-NLS-1$
		System.out.println();
		System.out.println("Options: "); //$NON-NLS-1$
		System.out.println("-printer <printer> Name of the printer to print the file to,"); //$NON-NLS-1$
		System.out.println("                   default printer if missing, case sensitive"); //$NON-NLS-1$
		System.out.println("-pwd <pwd>         Password to open the PDF file"); //$NON-NLS-1$
		System.out.println("-shrink <t/f>      Shrink to fit within printer margins, default true"); //$NON-NLS-1$
		System.out.println("-expand <t/f>      Expand to fill printer margins, default false"); //$NON-NLS-1$
		System.out.println("-center <t/f>      Center on the page, default true"); //$NON-NLS-1$
		System.out.println("-autorotate <t/f>  Rotate to landscape or portrait for best fit, default true"); //$NON-NLS-1$
		System.out.println("-silent            Do not print progress information to the console and"); //$NON-NLS-1$
		System.out.println("                   do not prompt to continue on error"); //$NON-NLS-1$
		System.out.println("-jobname <name>    The name of the printer job"); //$NON-NLS-1$
		System.out.println("-outfile < file>    Redirect output to a file"); //$NON-NLS-1$
		System.out.println("-copies <n>        The number of copies to print");
		System.out.println("-tray <name, id>   The output tray to use for the print job.  This can be the"); 
		System.out.println("                   the name or the ID of the tray, as listed by -listtrays"); 
		System.out.println();
		System.out.println("-listprinters      Lists all the printers that jPDFPrint CLI can see in the OS"); //$NON-NLS-1$
		System.out.println();
		System.out.println("-listtrays         Lists the paper trays in a printer");
		System.out.println();
		System.out.println("-key <key>         License key to run in production mode");
	}

	private static void listPrinters() {
		System.out.println("Printers: "); //$NON-NLS-1$
		// The default service is marked by reference comparison, so a different object for the
		// same printer would not be flagged.
		PrintService[] ppp = PrinterJob.lookupPrintServices();
		PrintService defService = PrinterJob.getPrinterJob().getPrintService();

		for (int i = 0; i < ppp.length; i++) {
			System.out.println(ppp[i].getName() + ((ppp[i] == defService) ? ", default" : "")); //$NON-NLS-1$ //$NON-NLS-2$
		}

		if (ppp.length == 0) {
			System.out.println("<No Printers>"); //$NON-NLS-1$
		}
		System.out.println();
	}
	
	/**
	 * Returns null, after printing a message, when no printer was named or found, or when no tray
	 * matches; run treats null as a reason to stop.
	 */
	private static Media findMedia(PrintOptions opts) throws PDFException {
		if (opts.printerName == null) {
			System.out.println("Printer name is required.");
			return null;
		}

		//Find the appropriate print service
		PrintService printService = findPrintService(opts.printerName);

		if (printService == null) {
			System.out.println("Unable to find printer: " + opts.printerName);
			return null;
		}
		
		Class mClass = mediaClass;
		if (mClass == null) {
			try {
				mClass = Class.forName("javax.print.attribute.standard.Media");
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
			mediaClass = mClass;
		}
		
		// Only MediaTray values count, since the supported media can also include values that are
		// not trays.
		Media[] media = (Media[]) printService.getSupportedAttributeValues(mClass, null, null);
		for (int i=0; i<media.length; i++) {
			if (!(media[i] instanceof MediaTray)) {
				continue;
			}
			
			// A tray matches its printed name ignoring case, or its numeric value as exact text;
			// for example "-tray 2" selects a tray whose getValue() is 2, but "02" does not.
			if (opts.trayName.equalsIgnoreCase(media[i].toString())
				|| opts.trayName.equals(Integer.toString(media[i].getValue()))) {
				return media[i];
			}
		}
		
		return null;
	}

	/**
	 * Uses the same printer lookup and MediaTray filter as findMedia and prints name and ID in the
	 * forms that -tray accepts.
	 */
	private static void printTrays(PrintOptions opts) {
		if (opts.printerName == null) {
			System.out.println("Printer name is required.");
			return;
		}
		
		PrintService printService = findPrintService(opts.printerName);
		
		if (printService == null) {
			System.out.println("Unable to find printer: " + opts.printerName);
			return;
		}
		
		System.out.println("Trays for " + opts.printerName);
		System.out.println();
		
		boolean noTrays = true;
		Class mClass = mediaClass;
		if (mClass == null) {
			try {
				mClass = Class.forName("javax.print.attribute.standard.Media");
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
			mediaClass = mClass;
		}
		Media[] media = (Media[]) printService.getSupportedAttributeValues(mClass, null, null);
		for (int i=0; i<media.length; i++) {
			if (!(media[i] instanceof MediaTray)) {
				continue;
			}
			
			System.out.println("Name: " + media[i] + ", ID: " + media[i].getValue());
			noTrays = false;
		}
		
		if (noTrays) {
			System.out.println("Printer reports no trays");
		}
	}

	/**
	 * Looks up by exact PrinterName attribute with no flavor restriction and returns the first
	 * match, or null when none is found.
	 */
	private static PrintService findPrintService(String printerName) {
		//Find the appropriate print service
		PrintServiceAttributeSet attrs = new HashPrintServiceAttributeSet();
		attrs.add(new PrinterName(printerName, null));
		PrintService[] printService = PrintServiceLookup.lookupPrintServices(null, attrs);

		return (printService == null || printService.length < 1) ? null : printService[0];
	}

	private static class PrintOptions {
		/**
		 * Holds raw argument strings in command-line order; these are the paths passed to
		 * PdfFileFinder.
		 */
		private Vector inputPaths = new Vector(); //String source paths for PDF Files
		/**
		 * Stays null until parseArgs collects files, and remains null in -listtrays mode.
		 */
		private Vector pdfFiles; //PDF files found from the input paths
		private String printerName; //Name of the printer to print the job to
		private PrintSettings settings = new PrintSettings(); //Print settings to use during print
		private PDFPassword password; //Password to open the documents
		private boolean silent = false;
		/**
		 * Starts at 1, which run treats as adding no Copies attribute.
		 */
		private int copies = 1;
		private String trayName;
		private String outputPath;
		private String jobName;
		/**
		 * Set by -switch; a PDFException then ends the process with code -2 instead of prompting.
		 */
		private boolean exitOnError = false;
		private boolean listTrays = false;
		private String licenseKey;
	}
}
