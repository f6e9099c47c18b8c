package com.solvalio.document.io;

import com.solvalio.output.PdfWriter;
import com.solvalio.output.WriteContext;
import com.solvalio.pdf.IPassword;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.encryption.StandardSecurityHandler;
import com.solvalio.pdf.objects.PDFDictionary;
import com.solvalio.pdf.objects.PDFName;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfInteger;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfReference;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.parser.PdfParser;
import com.solvalio.pdf.permissions.BasePermissions;
import com.solvalio.pdf.source.PDFSource;
import com.solvalio.pdf.stream.CountingOutputStream;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Vector;

/**
 * A parser for a document that is changed and saved: a full save with a new cross-reference, an
 * incremental save that appends a revision (used when signing), and changes to its security.
 */
public class EditableParser extends PdfParser {
	private PDFDictionary signature;
	private boolean versionChanged;

	/**
	 * A new empty document: a catalog with an empty page tree, and the given file ID.
	 */
	public EditableParser(PdfArray fileId) {
		// A new document starts with an empty page tree: no kids and a Count of 0.
		PDFDictionary pages = new PDFDictionary();
		pages.put("Type", new PDFName("Pages"));
		pages.put("Kids", new PdfArray());
		pages.put("Count", new PdfInteger(0));
		PDFDictionary catalog = new PDFDictionary();
		catalog.put("Type", new PDFName("Catalog"));
		catalog.put("Pages", addObject(pages));
		trailer.put("Root", addObject(catalog));
		trailer.put("ID", fileId);
	}

	public EditableParser(PDFSource source, IPassword password) throws IOException, PDFException {
		super(source, password);
	}

	/**
	 * The signature dictionary to fill in on the next save, which then appends a revision.
	 */
	public void setSignature(PDFDictionary signature) {
		// The signature stays set only until the next save, full or incremental.
		this.signature = signature;
	}

	public boolean isIncremental() {
		// True only between setSignature and the next save.
		return signature != null;
	}

	public void setVersionChanged(boolean changed) {
		versionChanged = changed;
	}

	/**
	 * Encrypts the document on the next full save.
	 * 
	 * @param type the encryption: 0 RC4 128, 1 AES 128, 2 RC4 40, 3 AES 256 (R6), 4 AES 256 (R5)
	 */
	public void encrypt(String userPassword, String ownerPassword, BasePermissions permissions, byte[] id, int type) throws PDFException {
		// Replaces any handler in use. It takes effect on save; saveIncremental keeps using
		// readHandler. RC4 types 0 and 2 leave the version as it is.
		securityHandler = new StandardSecurityHandler(ownerPassword, userPassword, permissions, id, type);
		// AES needs PDF 1.6, AES-256 PDF 1.7.
		if (type == 1)
			setVersion("1.6", false);
		else if (type > 2)
			setVersion("1.7", false);
	}

	/**
	 * Saves the document without encryption from now on.
	 */
	public void clearSecurity() {
		securityHandler = null;
		// The Encrypt entry is dropped too, so the trailer no longer points at the old encryption
		// dictionary.
		trailer.remove("Encrypt");
	}

	/**
	 * Reads every object the trailer reaches, stream data included, so that the document no
	 * longer depends on the file it was read from (which a save may overwrite).
	 */
	public void rebuild() throws PDFException {
		// Each reachable object is resolved; streams also get their bytes copied in as they are
		// stored.
		Iterator it = trailer.getReferences().iterator();
		while (it.hasNext()) {
			PdfObject obj = ((PdfReference) it.next()).resolve();
			if (obj instanceof PdfStream)
				((PdfStream) obj).setRawData(((PdfStream) obj).getRawBytes());
		}
	}

	/**
	 * Writes the whole document with a new cross-reference, encrypted with the current security
	 * handler, Flate-compressed when compression is on.
	 */
	public void save(OutputStream out) throws IOException, PDFException {
		WriteContext context = new WriteContext(trailer, null, securityHandler, signature);
		context.setCompression(compressionEnabled);
		new PdfWriter(context, getMajorVersion(), getMinorVersion()).write(new CountingOutputStream(out));
		// A signature is used for one save only, so later saves are unsigned.
		signature = null;
	}

	/**
	 * Writes the file as it was read and appends the objects added or changed since as a new
	 * revision, encrypted as the file is. A file without a cross-reference to point back to is saved
	 * in full.
	 */
	public void saveIncremental(OutputStream out) throws IOException, PDFException {
		if (startXref < 0) {
			// A document made in memory or read from a broken file has no revision to append to.
			save(out);
			return;
		}
		// An appended revision cannot change the file header, so the new version goes into the
		// catalog's Version entry.
		if (versionChanged)
			((PDFDictionary) trailer.getObject("Root")).put("Version", new PDFName(getVersion()));
		Vector updated = new Vector();
		// Object 0 is never written. Only objects numbered 1 up to the next free number that are
		// marked modified go into the new revision.
		for (int n = 1; n < getNextObjectNumber(); n++) {
			PdfReference ref = new PdfReference(this, n, getGeneration(n));
			if (isModified(ref))
				updated.add(ref);
		}
		// readHandler, not securityHandler. Appended objects must be encrypted the way the
		// existing file is, even after encrypt or clearSecurity.
		WriteContext context = new WriteContext(trailer, null, readHandler, signature);
		context.setIncremental(getContent(), startXref, updated, getXrefSize());
		new PdfWriter(context, getMajorVersion(), getMinorVersion()).write(new CountingOutputStream(out));
		signature = null;
	}
}
