package com.solvalio.pdf.forms;

import java.io.IOException;
import java.util.Vector;

import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.stream.CountingOutputStream;

/**
 * Writes the values of a multiple selection as an FDF/PDF array of strings.
 */
public class FieldWriter {

	/**
	 * Writes [(a)(b)...] and a line end, each value escaped as a PDF string.
	 */
	public static void writeValues(Vector values, CountingOutputStream out) throws IOException {
		out.writeString("["); //$NON-NLS-1$
		for (int i = 0; i < values.size(); i++) {
			out.writeString("("); //$NON-NLS-1$
			// Each element goes through String.valueOf, so a null element is written as (null). An
			// empty vector gives just [].
			out.write(PDFString.encodeBytes(new PDFString(String.valueOf(values.get(i))).getBytes(), false, false));
			out.writeString(")"); //$NON-NLS-1$
		}
		out.writeString("]\n"); //$NON-NLS-1$
	}
}
