package com.solvalio.pdf.parser;

import com.solvalio.pdf.objects.PdfObject;

/**
 * Receives a document's named destinations from {@link PdfParser#readDestinations}.
 */
public interface DestinationReader {
	/**
	 * @param name the destination's name
	 * @param destination its array or dictionary (with /D)
	 */
	void readDestination(String name, PdfObject destination);
}
