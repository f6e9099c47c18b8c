package com.solvalio.pdf.stream;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

import org.junit.jupiter.api.Test;

class PrinterSupportTest {
	@Test
	void unknownPrinterIsReported() {
		PrinterException e = assertThrows(PrinterException.class,
				() -> PrinterSupport.setPrinterName(PrinterJob.getPrinterJob(), "no such printer 7f3a"));
		assertTrue(e.getMessage().contains("no such printer 7f3a"));
	}
}
