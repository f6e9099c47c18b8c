package com.solvalio.pdf.encryption;

import com.solvalio.page.DocumentView;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.forms.SignatureField;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.source.FilePDFSource;
import com.solvalio.pdf.source.PDFContent;
import com.solvalio.pdf.source.PDFSource;
import com.solvalio.pdf.util.PathUtil;

import java.io.File;
import java.io.IOException;

/**
 * Tells whether a revision really follows a signature's /ByteRange in the document, rather than
 * only line ends or padding after its last %%EOF.
 */
public class SignatureChecker {
	private String basePath;

	/**
	 * @param basePath the folder (or URL) the document came from, see PathUtil.getBasePath; null for a stream
	 */
	public SignatureChecker(String basePath) {
		this.basePath = basePath;
	}

	/**
	 * True when anything but PDF white space or NUL padding follows the end of the signed range;
	 * false when nothing does. When the document can't be read the verifier's finding stands (true).
	 */
	public boolean checkSignature(SignatureField f) {
		PDFContent content = null;
		boolean own = false;
		try {
			PdfArray range = (PdfArray) f.getSignatureDictionary().getObject("ByteRange"); //$NON-NLS-1$
			long end = 0;
			// Entries come in pairs of start and length. An odd last entry is skipped, and a
			// missing /ByteRange scans from offset 0.
			for (int i = 0; range != null && i + 1 < range.size(); i += 2) {
				// Summed as long so large offsets can't wrap.
				end = Math.max(end, (long) range.getResolved(i).getInt() + range.getResolved(i + 1).getInt());
			}
			PDFSource source = ((DocumentView) f.getForm().getDocument()).getSource();
			// A file is read again from its folder, so bytes written to it since it was opened count.
			if (basePath != null && source instanceof FilePDFSource) {
				content = new PDFContent.File(new File(PathUtil.resolve(source.getName(), basePath)), "r"); //$NON-NLS-1$
				// Only content opened here is closed; the source's own content stays open.
				own = true;
			} else {
				content = source.getContent();
			}
			for (long pos = end; ; pos++) {
				int c = content.read(pos);
				// Reaching the end with only those bytes means nothing was appended.
				if (c < 0)
					return false;
				// NUL, tab, line feed, form feed, carriage return and space: PDF white space and
				// NUL padding.
				if (c != 0 && c != 9 && c != 10 && c != 12 && c != 13 && c != 32)
					return true;
			}
		} catch (PDFException e) {
			return true;
		} catch (IOException e) {
			return true;
		} finally {
			if (own) {
				try {
					content.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
