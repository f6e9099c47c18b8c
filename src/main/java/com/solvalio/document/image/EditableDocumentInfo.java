package com.solvalio.document.image;

import com.solvalio.logging.Log;
import com.solvalio.pdf.DocumentInfo;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PDFDictionary;
import com.solvalio.pdf.objects.PDFName;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.output.ObjectWriter;
import com.solvalio.pdf.stream.PdfConverter;

import java.io.UnsupportedEncodingException;
import java.util.Date;

/**
 * The document information of an editable document, read from and written to the trailer's Info
 * dictionary (created on the first change) and the catalog's XMP Metadata stream, so every change
 * is saved with the document.
 */
public class EditableDocumentInfo extends DocumentInfo {
	private int pageCount;
	private PDFDictionary trailer;
	private ObjectWriter writer;

	/**
	 * @param pageCount the document's page count
	 * @param trailer the document's trailer
	 * @param writer adds the Info dictionary and Metadata stream as new objects
	 */
	public EditableDocumentInfo(int pageCount, PDFDictionary trailer, ObjectWriter writer) {
		this.pageCount = pageCount;
		this.trailer = trailer;
		this.writer = writer;
	}

	/**
	 * @return the Info dictionary; null if there is none and create is false
	 */
	private PDFDictionary getInfo(boolean create) throws PDFException {
		// An Info entry that is not a dictionary is treated as missing. With create, it is
		// replaced.
		PdfObject info = trailer.getObject("Info"); //$NON-NLS-1$
		if (info instanceof PDFDictionary) {
			return (PDFDictionary) info;
		}
		if (!create) {
			return null;
		}
		PDFDictionary newInfo = new PDFDictionary();
		// The new dictionary is added as an object through the writer and the trailer points to
		// it, so it is saved with the document.
		trailer.put("Info", writer.addObject(newInfo)); //$NON-NLS-1$
		return newInfo;
	}

	private String getText(String key) {
		try {
			PDFDictionary info = getInfo(false);
			PdfObject value = info == null ? null : info.getObject(key);
			if (value instanceof PDFString) {
				// A value that is not a string, such as a name, reads as null.
				return ((PDFString) value).getString();
			}
		} catch (PDFException e) {
			// Errors are logged and read as null, so the getters never throw PDFException.
			Log.error(e);
		}
		return null;
	}

	/**
	 * Writes the entry; null removes it.
	 */
	private void setEntry(String key, PdfObject value) {
		try {
			if (value == null) {
				// Removing an entry never creates an Info dictionary.
				PDFDictionary info = getInfo(false);
				if (info != null) {
					info.remove(key);
				}
			} else {
				getInfo(true).put(key, value);
			}
		} catch (PDFException e) {
			// Failures in setters are logged, not thrown.
			Log.error(e);
		}
	}

	private void setText(String key, String value) {
		setEntry(key, value == null ? null : new PDFString(value));
	}

	private Date getDate(String key) {
		String text = getText(key);
		// An absent entry, or one that is not a string, gives null.
		return text == null ? null : PdfConverter.parsePdfDate(text);
	}

	private void setDate(String key, Date date) {
		// The date is stored in the form PdfConverter produces.
		setEntry(key, date == null ? null : PdfConverter.toPdfDate(date));
	}

	public String getTitle() {
		return getText("Title"); //$NON-NLS-1$
	}

	public void setTitle(String title) {
		setText("Title", title); //$NON-NLS-1$
	}

	public String getAuthor() {
		return getText("Author"); //$NON-NLS-1$
	}

	public void setAuthor(String author) {
		setText("Author", author); //$NON-NLS-1$
	}

	public String getSubject() {
		return getText("Subject"); //$NON-NLS-1$
	}

	public void setSubject(String subject) {
		setText("Subject", subject); //$NON-NLS-1$
	}

	public String getKeywords() {
		return getText("Keywords"); //$NON-NLS-1$
	}

	public void setKeywords(String keywords) {
		setText("Keywords", keywords); //$NON-NLS-1$
	}

	public String getCreator() {
		return getText("Creator"); //$NON-NLS-1$
	}

	public void setCreator(String creator) {
		setText("Creator", creator); //$NON-NLS-1$
	}

	public String getProducer() {
		return getText("Producer"); //$NON-NLS-1$
	}

	public void setProducer(String producer) {
		setText("Producer", producer); //$NON-NLS-1$
	}

	public Date getCreationDate() {
		return getDate("CreationDate"); //$NON-NLS-1$
	}

	public void setCreationDate(Date creationDate) {
		setDate("CreationDate", creationDate); //$NON-NLS-1$
	}

	public Date getModDate() {
		return getDate("ModDate"); //$NON-NLS-1$
	}

	public void setModifiedDate(Date date) {
		// Writes the same ModDate entry that getModDate reads.
		setDate("ModDate", date); //$NON-NLS-1$
	}

	public int getPageCount() {
		// The count is the one given at construction; nothing here updates it.
		return pageCount;
	}

	/**
	 * @return the Info entry of that name, or null
	 */
	public String getCustomProperty(String key) {
		return getText(key);
	}

	/**
	 * Writes an Info entry of that name; null removes it.
	 */
	public void setCustomProperty(String key, String value) throws PDFException {
		// Failures are logged by setEntry, not thrown.
		setText(key, value);
	}

	private PDFDictionary getCatalog() throws PDFException {
		// Root must resolve to a dictionary. The cast throws ClassCastException otherwise.
		return (PDFDictionary) trailer.getObject("Root"); //$NON-NLS-1$
	}

	/**
	 * @return the bytes of the catalog's Metadata stream, or null
	 */
	public byte[] getXMPMetadata() {
		try {
			PdfObject stream = getCatalog().getObject("Metadata"); //$NON-NLS-1$
			if (stream instanceof PdfStream) {
				// Returns the bytes with the stream's filters undone.
				return ((PdfStream) stream).getDecodedBytes();
			}
		} catch (PDFException e) {
			Log.error(e);
		}
		return null;
	}

	public String getXMPMetadata(String encoding) throws UnsupportedEncodingException {
		byte[] data = getXMPMetadata();
		// The encoding names a charset, for example "UTF-8". An unknown name throws
		// UnsupportedEncodingException.
		return data == null ? null : new String(data, encoding);
	}

	/**
	 * Replaces the catalog's Metadata stream with the given XMP bytes; null removes it.
	 */
	public void setXMPMetadata(byte[] xmpMetadata) {
		try {
			PDFDictionary catalog = getCatalog();
			if (xmpMetadata == null) {
				catalog.remove("Metadata"); //$NON-NLS-1$
				return;
			}
			// Each call adds a new stream object. No Filter entry is set, so the bytes are stored
			// as given.
			PdfStream stream = new PdfStream();
			stream.put("Type", new PDFName("Metadata")); //$NON-NLS-1$ //$NON-NLS-2$
			stream.put("Subtype", new PDFName("XML")); //$NON-NLS-1$ //$NON-NLS-2$
			stream.setRawData(xmpMetadata);
			// Only the catalog's reference changes to the new stream.
			catalog.put("Metadata", writer.addObject(stream)); //$NON-NLS-1$
		} catch (PDFException e) {
			Log.error(e);
		}
	}

	public void setXMPMetadata(String xmpMetadata, String encoding) throws PDFException, UnsupportedEncodingException {
		// Null removes the stream. Otherwise the text is encoded with the named charset before it
		// is stored.
		setXMPMetadata(xmpMetadata == null ? null : xmpMetadata.getBytes(encoding));
	}
}
