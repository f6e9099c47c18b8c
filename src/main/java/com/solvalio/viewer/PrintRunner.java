package com.solvalio.viewer;

import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

import javax.swing.SwingUtilities;

/**
 * Runs a print job off the event thread; an error is shown by the viewer.
 */
public class PrintRunner {
	/**
	 * job.print blocks until printing ends, so it runs on its own thread.
	 */
	public static void print(final PdfViewer viewer, final PrinterJob job) {
		Thread t = new Thread("PrintRunner") { //$NON-NLS-1$
			public void run() {
				try {
					job.print();
				} catch (final PrinterException e) {
					// The error is shown back on the event thread.
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							viewer.showError("Error printing document", e); //$NON-NLS-1$
						}
					});
				}
			}
		};
		t.start();
	}
}
