/*
 * Represents the PDF null object, which it writes as the keyword null both in file output and in
 * content streams.
 */
package com.solvalio.pdf.objects;

import com.solvalio.xml.PropertyNode;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.encryption.StandardSecurityHandler;
import com.solvalio.pdf.stream.CountingOutputStream;

import java.io.IOException;

public class PDFNull extends PdfObject {

    public void writeTo(CountingOutputStream os, StandardSecurityHandler cf, int refNum, int refGen) throws IOException, PDFException {
		os.writeString("null");		
	}
	
	public void writeContent(ContentStream os) {
		os.writeString("null");
	}

	/**
	 * Any two PDFNull instances are equal by value.
	 */
	public boolean equalsValue(PdfObject object) {
		if (object instanceof PDFNull) return true;
		else return false;
	}

    /**
     * A null value contributes no property node to the tree.
     */
    public PropertyNode toTree(String key) throws PDFException  {
    	return null;
    }
}
