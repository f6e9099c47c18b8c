package com.solvalio.pdf.annot.ui;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.stream.StreamSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;

/**
 * File data held in an embedded file stream of a document. A null stream holds no data.
 */
public class PdfStreamSource extends StreamSource {
	private PdfStream stream;

	public PdfStreamSource(PdfStream stream) {
		this.stream = stream;
	}

	private byte[] getData() throws IOException {
		if (stream == null) {
			// A null stream reads as empty: its length is zero and nothing is written.
			return new byte[0];
		}
		try {
			return stream.getDecodedBytes();
		} catch (PDFException e) {
			// Decoding errors are rethrown as IOException, keeping the cause, to fit the stream
			// methods' signatures.
			throw new IOException("Error reading the embedded file: " + e.getMessage(), e); //$NON-NLS-1$
		}
	}

	/**
	 * A stream that is only Flate compressed gives its stored bytes; any other is decoded and
	 * compressed again.
	 */
	public byte[] readCompressed() throws PDFException, IOException {
		if (stream != null) {
			PdfObject filter = stream.getObject("Filter"); //$NON-NLS-1$
			// Decode parameters mean the stored bytes are not plain Flate data, so such a stream
			// is decoded and compressed again.
			if (filter != null && filter.isNamed(PdfStream.FLATE_DECODE) && stream.getObject("DecodeParms") == null) { //$NON-NLS-1$
				return stream.getRawBytes();
			}
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DeflaterOutputStream dos = new DeflaterOutputStream(baos);
		dos.write(getData());
		dos.finish();
		return baos.toByteArray();
	}

	public int getLength() throws IOException {
		// The stream is decoded again on every call, and nothing is cached.
		return getData().length;
	}

	public void writeTo(OutputStream out) throws IOException {
		out.write(getData());
		out.flush();
	}
}
