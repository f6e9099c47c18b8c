package com.solvalio.output;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.encryption.StandardSecurityHandler;
import com.solvalio.pdf.objects.PDFDictionary;
import com.solvalio.pdf.objects.PdfReference;
import com.solvalio.pdf.source.PDFContent;

import java.util.List;

/**
 * What a {@link PdfWriter} writes: the trailer and the objects it reaches, the page
 * dictionaries, the security handler that encrypts them and a signature to fill in.
 */
public class WriteContext {
	/**
	 * A signature whose /Contents and /ByteRange are filled in once the file is written.
	 */
	public interface Signer {
		/**
		 * baseOffset is where the given bytes start in the file; content holds the whole written
		 * file.
		 */
		void fillSignature(long baseOffset, PDFContent content) throws PDFException;
	}

	PDFDictionary trailer;
	List pages;
	StandardSecurityHandler securityHandler;
	/**
	 * Only a dictionary that also implements Signer is filled in; any other is written as it is.
	 */
	PDFDictionary signature;
	boolean compression;
	/**
	 * The major and minor version are appended to this.
	 */
	String header = "%PDF-";

	PDFContent original;
	/**
	 * -1 leaves Prev out of the trailer.
	 */
	long prevXref = -1;
	List updated;
	/**
	 * The trailer's Size is at least this; 0 leaves it to the highest object number written.
	 */
	int size;

	/**
	 * @param trailer the trailer (Root, Info, ID) to write
	 * @param pages page dictionaries, written with what they reach; may be null
	 * @param securityHandler encrypts the objects, or null
	 * @param signature a signature dictionary among the objects, or null
	 */
	public WriteContext(PDFDictionary trailer, List pages, StandardSecurityHandler securityHandler, PDFDictionary signature) {
		this.trailer = trailer;
		this.pages = pages;
		this.securityHandler = securityHandler;
		this.signature = signature;
	}

	/**
	 * Flate-compresses the streams that have no filter.
	 */
	public void setCompression(boolean compression) {
		this.compression = compression;
	}

	/**
	 * Writes an FDF header instead of a PDF one.
	 */
	public void setFdf() {
		header = "%FDF-";
	}

	/**
	 * Appends a revision to the original file: only the given references are written, and the
	 * new cross-reference points back to prevXref. The security handler must be the file's own.
	 */
	public void setIncremental(PDFContent original, long prevXref, List updated, int size) {
		// A non-null updated list makes the writer write only these references instead of
		// everything reachable.
		this.original = original;
		this.prevXref = prevXref;
		this.updated = updated;
		this.size = size;
	}
}
