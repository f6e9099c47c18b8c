/*
 * Supplies a string on demand, letting the lookup fail with PDFException.
 */
package com.solvalio.pdf.graphics;

import com.solvalio.pdf.PDFException;

public interface TextSupplier {

	public String getString() throws PDFException;

}
