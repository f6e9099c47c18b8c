package com.solvalio.pdf.stream;

import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;

/**
 * Picks the printer a print job goes to.
 */
public class PrinterSupport {
	/**
	 * Sends the job to the print service of that name (an exact match first, else one that
	 * differs only in case).
	 * 
	 * @throws PrinterException if no printer has that name
	 */
	public static void setPrinterName(PrinterJob job, String printerName) throws PrinterException {
		// Null flavor and attributes list every print service.
		PrintService[] services = PrintServiceLookup.lookupPrintServices(null, null);
		PrintService found = null;
		for (int i = 0; i < services.length && found == null; i++) {
			if (services[i].getName().equals(printerName)) {
				found = services[i];
			}
		}
		// This pass runs only when no exact name matched, so an exact match wins over a case
		// variant that comes earlier in the list.
		for (int i = 0; i < services.length && found == null; i++) {
			if (services[i].getName().equalsIgnoreCase(printerName)) {
				found = services[i];
			}
		}
		if (found == null) {
			throw new PrinterException("Printer not found: " + printerName); //$NON-NLS-1$
		}
		job.setPrintService(found);
	}
}
