package com.solvalio.pdf.util;

import com.solvalio.pdf.PDFException;

import java.awt.Component;
import java.awt.Desktop;
import java.io.File;
import java.net.URI;

/**
 * Opens URIs in the browser and files with the applications the desktop
 * associates with them.
 */
public class Launcher {
	/**
	 * @return true on Mac OS
	 */
	public static boolean isMac() {
		// A missing os.name property reads as empty, so this returns false instead of failing.
		return System.getProperty("os.name", "").toLowerCase().startsWith("mac"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/**
	 * Opens a URI in the browser.
	 */
	public static void browse(String address) throws PDFException {
		try {
			// getDesktop() is reached only after isDesktopSupported() passes, since it throws
			// where the desktop is not supported.
			if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
				throw new PDFException("No browser available to open " + address); //$NON-NLS-1$
			}
			Desktop.getDesktop().browse(new URI(address));
		} catch (PDFException e) {
			// Passed on as it is, so the "no browser" message is not wrapped in the generic one
			// below.
			throw e;
		} catch (Exception e) {
			// Covers a malformed URI as well as a failed launch.
			throw new PDFException("Could not open " + address + ": " + e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * Opens a URI: mailto URIs in the mail program, others in the browser.
	 */
	public static void openURL(String address, Component parent) throws PDFException {
		// The scheme test ignores case. Without mail support, a mailto URI falls through to the
		// browser.
		if (address.toLowerCase().startsWith("mailto:") && Desktop.isDesktopSupported() //$NON-NLS-1$
				&& Desktop.getDesktop().isSupported(Desktop.Action.MAIL)) {
			try {
				Desktop.getDesktop().mail(new URI(address));
				return;
			} catch (Exception e) {
				throw new PDFException("Could not open " + address + ": " + e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		browse(address);
	}

	/**
	 * Opens a file with its associated application.
	 */
	public static void openFile(File file, Component parent) throws PDFException {
		try {
			if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
				throw new PDFException("No application available to open " + file.getPath()); //$NON-NLS-1$
			}
			Desktop.getDesktop().open(file);
		} catch (PDFException e) {
			throw e;
		} catch (Exception e) {
			throw new PDFException("Could not open " + file.getPath() + ": " + e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
}
