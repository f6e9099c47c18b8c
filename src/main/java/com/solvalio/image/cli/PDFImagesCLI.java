/*
 * Command-line converter that turns PDF documents into images: each page becomes its own JPEG or
 * PNG, or the whole document becomes one TIFF. run calls parseArgs to build a CliOptions, then
 * prepare to validate it and fix the output directory, and only then loops over the collected PDF
 * files and their pages. For JPEG and PNG, computeTargetSize picks either an explicit pixel size
 * or a DPI-based render, and confirmOverwrite guards each existing output file. A PDFException in
 * one file either ends the process or lets the loop move on, while any other Throwable prints a
 * message and exits with -1.
 */
package com.solvalio.image.cli;

import com.solvalio.image.JpegWriter;
import com.solvalio.image.PdfFileFinder;
import com.solvalio.image.PngWriter;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.PDFPassword;
import com.solvalio.pdf.PDFRenderHints;
import com.solvalio.pdf.TIFFOptions;
import com.solvalio.pdf.stream.ObjectUtils;
import com.solvalio.pdfImages.PDFImages;
import com.solvalio.logging.Log;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PDFImagesCLI {
	private static final int TIFF = 0;
	private static final int JPEG = 1;
	private static final int PNG = 2;

	private static final String JPEG_NAME = "jpeg"; //$NON-NLS-1$
	private static final String JPG_NAME = "jpg"; //$NON-NLS-1$
	private static final String TIFF_NAME = "tiff"; //$NON-NLS-1$
	private static final String PNG_NAME = "png"; //$NON-NLS-1$

	/**
	 * Reached only when "-status" is the first argument. With exactly three arguments in the form
	 * "-status -key K", K is registered before the status is read. The method always ends the
	 * process with exit code 0, so argument parsing never resumes after it.
	 */
	private static void printLicenseStatus(String[] args) {
		if (args.length == 3 && "-key".equals(args[1])) { //$NON-NLS-1$
			registerKey(args[2]);
		}

		if (Log.isDemo())
			System.out.println("Demo"); //$NON-NLS-1$
		else
			System.out.println("Licensed"); //$NON-NLS-1$

		System.exit(0);
	}

	private static void registerKey(String key) {
		Log.register(key, (byte) 27);
	}

	/**
	 * Entry point for the tool; exit code -1 means an unexpected failure, and -2 means a PDF error
	 * while -switch is set.
	 */
	public static void run(String[] args) {
		try {

			CliOptions options = parseArgs(args);
			options.prepare();
			
			// The key is registered before any document is opened.
			if (options.licenseKey != null)
				registerKey(options.licenseKey);

			PDFImages pdfImages;
			String pdfFile;
			String outputFileName;
			for (int i = 0; i < options.pdfFiles.size(); ++i) {
				pdfFile = ObjectUtils.asString(options.pdfFiles.get(i));

				try {
					if (!options.silent)
						System.out.println("processing " + pdfFile); //$NON-NLS-1$

					// With no -outputfile, each input path becomes the base name, so several
					// inputs give several sets of outputs; a shared -outputfile gives every input
					// the same base name.
					if (ObjectUtils.isEmpty(options.outputFile))
						outputFileName = pdfFile;
					else
						outputFileName = options.outputFile;

					// Remove extension
					Matcher matcher = Pattern
							.compile("(\\.pdf|\\.tiff|\\.jpeg|\\.jpg|\\.png)\\z", Pattern.CASE_INSENSITIVE)
							.matcher(outputFileName);
					// Only one trailing extension is removed, matched case-insensitively:
					// "Report.PDF" gives "Report", and "a.tiff.pdf" gives "a.tiff".
					if (matcher.find())
						outputFileName = outputFileName.substring(0, matcher.start());

					// Remove directory
					int idx = outputFileName.lastIndexOf(File.separator);
					// Drops the directory part so that output always lands in outputDir:
					// "in/docs/report" becomes "report".
					if (idx > 0)
						outputFileName = outputFileName.substring(idx + 1, outputFileName.length());

					pdfImages = new PDFImages(pdfFile, options.password);

					// TIFF writes a single file per document; the other formats write one file per
					// page.
					if (options.format != TIFF) {
						for (int pageIndex = 0; pageIndex < pdfImages.getPageCount(); ++pageIndex) {
							// Page numbers are zero-based, so the first page of "report" becomes
							// "report_0.jpg" or "report_0.png".
							String newOutputFileName = outputFileName + "_" + pageIndex; //$NON-NLS-1$

							if (options.format == JPEG) {
								File outputFile = new File(options.outputDir, newOutputFileName + ".jpg"); //$NON-NLS-1$
								if (confirmOverwrite(outputFile, options.overwrite)) {
									// Check if user override image width (and/or height)
									int[] size = computeTargetSize(options, pdfImages, pageIndex);
									if (size != null)
										saveJpegPage(pdfImages, pageIndex, outputFile.getAbsolutePath(), size[0], size[1],
												options.jpegQuality);
									else
										pdfImages.savePageAsJPEG(pageIndex, outputFile.getAbsolutePath(), options.dpi,
												options.jpegQuality);
								}
							} else {
								File outputFile = new File(options.outputDir, newOutputFileName + ".png"); //$NON-NLS-1$
								if (confirmOverwrite(outputFile, options.overwrite)) {
									// Check if user override image width (and/or height)
									int[] size = computeTargetSize(options, pdfImages, pageIndex);
									if (size != null)
										savePngPage(pdfImages, pageIndex, outputFile.getAbsolutePath(), size[0],
												size[1]);
									else
										pdfImages.savePageAsPNG(pageIndex, outputFile.getAbsolutePath(), options.dpi);
								}
							}
						}
					} else {

						File outputFile = new File(options.outputDir, outputFileName + ".tiff"); //$NON-NLS-1$
						if (confirmOverwrite(outputFile, options.overwrite)) {
							pdfImages.saveDocumentAsTIFF(outputFile.getAbsolutePath(), options.tiffOptions);
						}
					}
				} catch (PDFException pex) {
					// failOnError is set by the -switch option. If it is off and -silent is on,
					// the failed file is skipped without any output.
					if (options.failOnError) {
						System.out.println("PDFException: " + pex.getMessage()); //$NON-NLS-1$
						System.exit(-2);
					} else if (!options.silent) {
						System.out.println("Error processing " + pdfFile + " ..."); //$NON-NLS-1$ //$NON-NLS-2$
						System.out.println(pex.getMessage());

						if (options.pdfFiles.size() > 1) { // Do not prompt to continue if we only have one file
							// Ask if we want to continue
							System.out.println("Continue (Y/N)?"); //$NON-NLS-1$
							BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
							String answer = br.readLine();
							// The empty branch lets the loop go on to the next file; any other
							// reply, including null at end of input, exits with 0.
							if ("y".equalsIgnoreCase(answer) || "yes".equalsIgnoreCase(answer)) { //$NON-NLS-1$ //$NON-NLS-2$
							} else {
								System.exit(0);
							}
						}
					}
				}
			}
		} catch (Throwable e) {
			// Prints the message when there is one and falls back to the stack trace otherwise;
			// this also covers errors thrown by parseArgs and prepare.
			if (!ObjectUtils.isEmpty(e.getMessage()))
				System.out.println(e.getMessage());
			else
				e.printStackTrace();
			System.exit(-1);
		}

	}

	/**
	 * Renders the page at exactly width by height pixels and writes it as a JPEG with a density
	 * that matches that size.
	 */
	private static void saveJpegPage(PDFImages pdfImages, int pageIndex, String filePath, int width, int height, float quality)
			throws IOException, PDFException {
		FileOutputStream fos = new FileOutputStream(filePath);

		// Render with smooth reduction, then restore the previous hint
		boolean smoothReduction = PDFRenderHints.getImageSmoothReduction();
		// Smooth reduction is turned on just for this render, and the earlier global setting is
		// put back right after.
		PDFRenderHints.setImageSmoothReduction(true);
		BufferedImage image = pdfImages.getPageImage(pageIndex, width, height);
		PDFRenderHints.setImageSmoothReduction(smoothReduction);

		// Calculate the DPI X & Y given the output image and the PDF page size
		int xDPI = (int) ((width / pdfImages.getDisplayWidth(pageIndex)) * 72);
		int yDPI = (int) ((height / pdfImages.getDisplayHeight(pageIndex)) * 72);

		JpegWriter.writeJpegWithDensity(fos, image, xDPI, yDPI, quality);
		fos.flush();
		fos.close();
	}

	/**
	 * Same sequence as saveJpegPage, but the output is written through PngWriter and there is no
	 * quality setting.
	 */
	public static void savePngPage(PDFImages pdfImages, int pageIndex, String filePath, int width, int height)
			throws PDFException, IOException {
		FileOutputStream fos = new FileOutputStream(filePath);

		// Render with smooth reduction, then restore the previous hint
		boolean smoothReduction = PDFRenderHints.getImageSmoothReduction();
		PDFRenderHints.setImageSmoothReduction(true);
		BufferedImage image = pdfImages.getPageImage(pageIndex, width, height);
		PDFRenderHints.setImageSmoothReduction(smoothReduction);

		// Calculate the DPI X & Y given the output image and the PDF page size
		int xDPI = (int) ((width / pdfImages.getDisplayWidth(pageIndex)) * 72);
		int yDPI = (int) ((height / pdfImages.getDisplayHeight(pageIndex)) * 72);

		PngWriter.write(fos, image, xDPI, yDPI);
		fos.close();
	}

	/**
	 * Returns true when the file does not exist or -overwrite was given. Otherwise it asks on the
	 * console, and only "y" or "yes" in any case allows the write. A read failure counts as "no",
	 * so that file is skipped.
	 */
	private static boolean confirmOverwrite(File outputFile, boolean overwrite) {
		if (outputFile.exists() && !overwrite) {
			try {
				System.out.println("Overwrite " + outputFile.getAbsolutePath() + " (Y/N)?"); //$NON-NLS-1$ //$NON-NLS-2$
				BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
				String answer = br.readLine();
				if ("y".equalsIgnoreCase(answer) || "yes".equalsIgnoreCase(answer)) { //$NON-NLS-1$ //$NON-NLS-2$
					return true;
				}
				return false;
			} catch (IOException e) {
				System.err.println(e.getMessage());
				return false;
			}
		}

		return true;
	}

	/**
	 * Options are matched case-insensitively, and a later occurrence replaces an earlier one. An
	 * option that takes a value reads the next argument, so a missing value throws and is caught
	 * by run.
	 */
	private static CliOptions parseArgs(String[] args) {
		if (args.length > 0 && "-status".equals(args[0])) { //$NON-NLS-1$
			printLicenseStatus(args);
		}

		// The check runs before any parsing, so even a valid shorter command line only prints the
		// usage text and exits with 0.
		if (args.length < 3) { // The number of arguments must be at least 3
			printUsage();
			System.exit(0);
		}

		CliOptions options = new CliOptions();
		for (int i = 0; i < args.length;) {
			if ("-format".equalsIgnoreCase(args[i])) { //$NON-NLS-1$
				options.format = parseFormat(args[i + 1]);
				i += 2;

			} else if ("-outputfile".equalsIgnoreCase(args[i])) { //$NON-NLS-1$
				options.outputFile = args[i + 1];
				i += 2;

			} else if ("-dir".equalsIgnoreCase(args[i])) { //$NON-NLS-1$
				options.dirPath = args[i + 1];
				i += 2;

			} else if ("-overwrite".equalsIgnoreCase(args[i])) { //$NON-NLS-1$
				options.overwrite = true;
				++i;

			} else if ("-switch".equalsIgnoreCase(args[i])) { //$NON-NLS-1$
				options.failOnError = true;
				++i;

			} else if ("-pwd".equalsIgnoreCase(args[i])) { //$NON-NLS-1$
				options.password = new PDFPassword(args[i + 1]);
				i += 2;
			} else if (args[i].equalsIgnoreCase("-dpi")) { //$NON-NLS-1$
				options.dpi = Integer.valueOf(args[i + 1]);
				i += 2;
			} else if (args[i].equalsIgnoreCase("-jpegqual")) { //$NON-NLS-1$
				options.jpegQuality = Float.valueOf(args[i + 1]);
				// Clamps the quality to the range 0.01 to 1.0: "5" becomes 1.0, and "0" becomes
				// 0.01.
				options.jpegQuality = Math.max(0.01f, options.jpegQuality);
				options.jpegQuality = Math.min(1.0f, options.jpegQuality);
				i += 2;
			} else if (args[i].equalsIgnoreCase("-tiffcomp")) { //$NON-NLS-1$
				options.tiffCompression = parseTiffCompression(args[i + 1]);
				i += 2;
			} else if (args[i].equalsIgnoreCase("-width")) { //$NON-NLS-1$
				options.width = Integer.parseInt(args[i + 1]);
				i += 2;
			} else if (args[i].equalsIgnoreCase("-height")) { //$NON-NLS-1$
				options.height = Integer.parseInt(args[i + 1]);
				i += 2;
			} else if (args[i].equalsIgnoreCase("-maxwidth")) { //$NON-NLS-1$
				options.maxWidth = Integer.parseInt(args[i + 1]);
				i += 2;
			} else if (args[i].equalsIgnoreCase("-maxheight")) { //$NON-NLS-1$
				options.maxHeight = Integer.parseInt(args[i + 1]);
				i += 2;
			}else if ("-silent".equalsIgnoreCase(args[i])) { //$NON-NLS-1$
				options.silent = true;
				++i;
			} else if ("-key".equalsIgnoreCase(args[i])) { //$NON-NLS-1$
				options.licenseKey = args[i + 1];
				i += 2;
			} else if (args[i].startsWith("-")) { //$NON-NLS-1$
				throw new RuntimeException("Unrecognized command line option: " + args[i]); //$NON-NLS-1$
			} else {
				options.inputFiles.add(args[i]);
				++i;
			}
		}

		// No input files, cannot continue
		if (options.inputFiles.isEmpty()) {
			throw new RuntimeException("Missing input file."); //$NON-NLS-1$
		}

		// The resulting list is what run iterates, and it must not be empty.
		options.pdfFiles = PdfFileFinder.collectPdfFiles(options.inputFiles);
		if (options.pdfFiles.isEmpty()) {
			throw new RuntimeException("No PDF file(s) found with " + options.inputFiles); //$NON-NLS-1$
		}

		return options;
	}

	/**
	 * "jpeg" and "jpg" both select JPEG; any other unknown name throws, and run turns that into
	 * exit code -1.
	 */
	private static int parseFormat(String formatName) {
		if (JPEG_NAME.equalsIgnoreCase(formatName) || JPG_NAME.equalsIgnoreCase(formatName)) {
			return JPEG;
		} else if (TIFF_NAME.equalsIgnoreCase(formatName)) {
			return TIFF;
		} else if (PNG_NAME.equalsIgnoreCase(formatName)) {
			return PNG;
		}

		throw new RuntimeException("Invalid format name: " + formatName); //$NON-NLS-1$
	}

	/**
	 * Maps the command-line spelling to the compression name passed to TIFFOptions. When -tiffcomp
	 * is absent, the default in CliOptions is "PackBits".
	 */
	private static String parseTiffCompression(String compression) {
		if ("deflate".equalsIgnoreCase(compression)) { //$NON-NLS-1$
			return "Deflate"; //$NON-NLS-1$
		} else if ("ccitt_rle".equalsIgnoreCase(compression)) { //$NON-NLS-1$
			return "CCITT RLE"; //$NON-NLS-1$
		} else if ("fax_group_3".equalsIgnoreCase(compression)) { //$NON-NLS-1$
			return "CCITT T.4"; //$NON-NLS-1$
		} else if ("fax_group_4".equalsIgnoreCase(compression)) { //$NON-NLS-1$
			return "CCITT T.6"; //$NON-NLS-1$
		} else if ("lzw".equalsIgnoreCase(compression)) { //$NON-NLS-1$
			return "LZW"; //$NON-NLS-1$
		} else if ("packbits".equalsIgnoreCase(compression)) { //$NON-NLS-1$
			return "PackBits"; //$NON-NLS-1$
		} else if ("nocompression".equalsIgnoreCase(compression)) { //$NON-NLS-1$
			return TIFFOptions.TIFF_NO_COMPRESSION;
		}

		throw new RuntimeException("Invalid TIFF Compression: " + compression); //$NON-NLS-1$
	}

	private static void printUsage() {
		// The version line is printed before the usage text.
		System.out.println(PDFImages.getVersion());
		System.out.println("Usage: jPDFImagesCLI [options...] [files...]"); //$NON-NLS-1$
		System.out.println();
		System.out.println("Options:"); //$NON-NLS-1$
		System.out.println("-format <format>    Image format, required, valid values: jpeg, png, tiff"); //$NON-NLS-1$			
		System.out.println("-outputfile < file>  Output filename"); //$NON-NLS-1$			
		System.out.println("-dir <dir>          Directory for output file(s)"); //$NON-NLS-1$			
		System.out.println("-overwrite          Do not prompt before overwriting output files"); //$NON-NLS-1$			
		System.out.println("-silent             Do not print progress information to the console and"); //$NON-NLS-1$			
		System.out.println("                    do not prompt to continue on error"); //$NON-NLS-1$			
		System.out.println("-pwd <pwd>          Password to open the PDF file"); //$NON-NLS-1$			
		System.out.println("-dpi <dpi>          DPI for output image as an integer, default 150, not used");//$NON-NLS-1$			
		System.out.println("                    if width and/or height is specified for jpeg/png format");//$NON-NLS-1$			
		System.out.println("-jpegqual <qual>    JPEG quality setting, ranging from 0.0 to 1.0, default 0.8");//$NON-NLS-1$			
		System.out.println("-tiffcomp <value>   TIFF compression in TIFF format, valid values:"); //$NON-NLS-1$			
		System.out.println("                    deflate, ccitt_rle, fax_group_3, fax_group_4, lzw,"); //$NON-NLS-1$			
		System.out.println("                    packbits, nocompression"); //$NON-NLS-1$			
		System.out.println("-width              Image width in pixels, jpeg/png format only"); //$NON-NLS-1$			
		System.out.println("-height             Image height in pixels, jpeg/png format only"); //$NON-NLS-1$			
		System.out.println("-maxwidth           Maximum width in pixels, used together with -maxheight"); //$NON-NLS-1$			
		System.out.println("                    Cannot be used with -width or -height. jpeg/png format only"); //$NON-NLS-1$			
		System.out.println("-maxheight          Maximum height in pixels, used together with -maxwidth"); //$NON-NLS-1$			
		System.out.println("                    Cannot be used with -width or -height. jpeg/png format only"); //$NON-NLS-1$
		System.out.println();
		System.out.println("-key <key>          License key to run in production mode"); //$NON-NLS-1$
	}

	/**
	 * Returns null when no size option is set, which tells the caller to render by DPI. Otherwise
	 * it returns {width, height} in pixels, with any missing side derived from the page's display
	 * aspect ratio.
	 */
	private static int[] computeTargetSize(CliOptions options, PDFImages pdfImages, int pageIndex) {
		int width = options.width;
		int height = options.height;
		int maxWidth = options.maxWidth;
		int maxHeight = options.maxHeight;

		// Cannot used width/height together with maxwidth/maxheight
		if ((width != 0 || height != 0) && (maxWidth != 0 || maxHeight != 0))
			throw new RuntimeException("Width/Height may not be specified together with Maxwidth/Maxheight");

		// Nothing to do, the resulting image is at page size
		if (width == 0 && height == 0) {
			// For example, with only maxHeight 300 on an 800 by 400 page, the width becomes 300 ×
			// (800 / 400) = 600.
			if (maxWidth == 0 && maxHeight == 0)
				return null;
			else if (maxWidth == 0)
				maxWidth = (int) (maxHeight * (pdfImages.getDisplayWidth(pageIndex) / pdfImages
						.getDisplayHeight(pageIndex)));
			else if (maxHeight == 0)
				maxHeight = (int) (maxWidth * (pdfImages.getDisplayHeight(pageIndex) / pdfImages
						.getDisplayWidth(pageIndex)));
			else {
				// Determine which side "touch" the bounding box
				double ext1 = maxWidth / pdfImages.getDisplayWidth(pageIndex);
				double ext2 = maxHeight / pdfImages.getDisplayHeight(pageIndex);
				// The smaller scale factor wins, so the image fits inside both limits. For
				// example, maxWidth 1600 and maxHeight 1600 on an 800 by 400 page give ext1 = 2
				// and ext2 = 4, which yields 1600 by 800.
				if (ext1 < ext2) {
					maxWidth = (int) maxWidth;
					maxHeight = (int) (ext1 * pdfImages.getDisplayHeight(pageIndex));
				} else {
					maxWidth = (int) (ext2 * pdfImages.getDisplayWidth(pageIndex));
					maxHeight = (int) maxHeight;
				}
			}

			return new int[] { maxWidth, maxHeight };
		} else {
			// If both width and height are given, they are used as they stand, even if they do not
			// match the page's aspect ratio.
			if (width == 0)
				width = (int) (height * (pdfImages.getDisplayWidth(pageIndex) / pdfImages.getDisplayHeight(pageIndex)));
			if (height == 0)
				height = (int) (width * (pdfImages.getDisplayHeight(pageIndex) / pdfImages.getDisplayWidth(pageIndex)));

			return new int[] { width, height };
		}
	}

	/**
	 * Mutable holder for the parsed settings. parseArgs fills it, and prepare must run before run
	 * reads outputDir or tiffOptions.
	 */
	private static class CliOptions {
		private Vector inputFiles = new Vector();
		/**
		 * Stays null until parseArgs has collected files from inputFiles.
		 */
		private Vector pdfFiles;
		private String outputFile;
		private String dirPath;
		private File outputDir;
		private boolean silent = false;
		private boolean overwrite = false; // Prompt user if output file already exists
		/**
		 * The value -1 means unset, and prepare rejects it.
		 */
		private int format = -1;
		private PDFPassword password;
		private int dpi = 150;
		private float jpegQuality = 0.8f;
		/**
		 * A value of 0 means unset here and in the three size fields that follow;
		 * computeTargetSize relies on this.
		 */
		private int width = 0;
		private int height = 0;
		private int maxWidth = 0;
		private int maxHeight = 0;
		private String tiffCompression = "PackBits"; //$NON-NLS-1$
		/**
		 * Built only when the format is TIFF, from dpi and tiffCompression.
		 */
		private TIFFOptions tiffOptions;
		private boolean failOnError = false;
		private String licenseKey;

		/**
		 * Checks that a format was chosen, then creates the -dir directory with mkdirs if it is
		 * missing, or falls back to the JVM's working directory.
		 */
		private void prepare() {
			if (format < 0)
				throw new RuntimeException("Image format is required");

			if (dirPath != null) {
				File output = new File(dirPath);
				if (!output.exists() || !output.isDirectory())
					output.mkdirs();

				outputDir = output;
			} else {
				outputDir = new File(System.getProperty("user.dir"));
			}

			if (format == TIFF) {
				tiffOptions = new TIFFOptions(dpi, tiffCompression);
			}
		}
	}
}
