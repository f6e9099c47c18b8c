/*
 * Supplies a file's bytes as a stream source, either raw through writeTo or deflate-compressed in
 * memory through readCompressed. Each read opens a new FileInputStream on the file.
 */
package com.solvalio.pdf.annot.ui;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.stream.StreamSource;
import com.solvalio.pdf.stream.StreamUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;

public class FileStreamSource extends StreamSource {
	private File file;
	private int length;

	public FileStreamSource(File file) {
		super();
		// The size is captured once here, so later changes to the file do not change getLength;
		// the int cast truncates sizes above Integer.MAX_VALUE.
		this.length = (int)file.length();
		this.file = file;
	}

	public byte[] readCompressed() throws PDFException, IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DeflaterOutputStream dos = new DeflaterOutputStream(baos);

		FileInputStream fis = new FileInputStream(file);
		StreamUtils.copy(fis, dos);
		// finish flushes the remaining deflated data and trailer into baos without closing it;
		// without it toByteArray would return incomplete data.
		dos.finish();
		fis.close();
		
		return baos.toByteArray();
	}

	public int getLength() throws PDFException, IOException {
		return length;
	}

    public void writeTo(OutputStream out) throws IOException
    {
    	FileInputStream fis = new FileInputStream(file);
    	StreamUtils.copy(fis, out);
        out.flush();
        fis.close();
    }

}
