/*
 * Holds a PDF number as a double and writes it in two ways: writeTo picks a precision by magnitude
 * for file output, while writeContent and writeNumber always use the shared five-fraction-digit
 * format.
 */
package com.solvalio.pdf.objects;

import com.solvalio.xml.PropertyNode;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.encryption.StandardSecurityHandler;
import com.solvalio.pdf.stream.CountingOutputStream;
import com.solvalio.pdf.stream.ObjectUtils;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class PDFNumber extends PdfObject {

	private double value;
	
	/**
	 * Locale.US fixes the decimal separator as a dot, and trailing zeros are dropped, so 3.0
	 * prints as 3 and 0.123456 as 0.12346.
	 */
	public static final DecimalFormat DECIMAL_FORMAT = new DecimalFormat("0.#####", new DecimalFormatSymbols(Locale.US));
	
	public PDFNumber(double d) {
		value = d;
	}

	public double getValue() {
		return value;
	}
	
	public int getInt() {
		// The cast truncates toward zero, so 2.9 gives 2 and -2.9 gives -2.
		return (int) value;
	}
	
	public double getDouble() {
		return value;
	}
	
	public String toString() {
		return Double.toString(value);
	}
	
	public void writeTo(CountingOutputStream os, StandardSecurityHandler cf, int refNum, int refGen) throws IOException {
		// Values of 1000 and above keep one fraction digit, so 1234.5678 prints as 1234.6, and
		// 12.345678 prints as 12.346; below 1, including every negative value, the shared format
		// allows up to five digits.
		DecimalFormat format = DECIMAL_FORMAT;
		// fewer fraction digits the larger the value
		if(value >= 10000 || value >= 1000) 
			format = new DecimalFormat("0.0", new DecimalFormatSymbols(Locale.US));
		else if(value >= 100)
			format = new DecimalFormat("0.0#", new DecimalFormatSymbols(Locale.US));
		else if (value >= 10)
			format = new DecimalFormat("0.0##", new DecimalFormatSymbols(Locale.US));
		else if(value >= 1)
			format = new DecimalFormat("0.0###", new DecimalFormatSymbols(Locale.US));
		
		os.writeString(format.format(value));
	}
	
	public static void writeNumber(ContentStream os, double d) {
		os.writeString(DECIMAL_FORMAT.format(d));
	}
	
	public void writeContent(ContentStream os) {
		writeNumber(os, value);
	}

	public boolean equalsValue(PdfObject o) {
		if (o instanceof PDFNumber) {
			if (value == ((PDFNumber) o).value)
				return true;
			return false;
		}
		return false;
	}
	
	public PropertyNode toTree(String key) throws PDFException  {
		PropertyNode node = new PropertyNode("FIXED");
		if (!ObjectUtils.isEmpty((Object)key)) {
			node.setAttribute("KEY", key);
		}
		node.setAttribute("VAL", new Double(value));
		return node;
	}
}
