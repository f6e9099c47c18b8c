package com.solvalio.page;

import com.solvalio.pdf.DocumentInfo;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PDFDictionary;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.stream.PdfConverter;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Hashtable;

/**
 * Holds the document information values read from the info dictionary plus the catalog's XMP
 * stream, and keeps later edits in memory only; no setter writes back to a PDF dictionary.
 */
public class DocumentMetadata extends DocumentInfo {
	/**
	 * Number of pages in this document
	 */
	private int pageCount = 0;
	/**
	 * title value
	 */
	private String title;
	/**
	 * author value
	 */
	private String author;
	/**
	 * subject value
	 */
	private String subject;
	/**
	 * keywords value
	 */
	private String keywords;
	/**
	 * creator value
	 */
	private String creator;
	/**
	 * producer value
	 */
	private String producer;
	/**
	 * creation date value
	 */
	private Date creationDate;
	/**
	 * modified date value
	 */
	private Date modDate;
	/**
	 * Table containing all custom properties for this document
	 */
	private Hashtable customProperties;

	/**
	 * Raw bytes of the catalog's Metadata stream, or null when the catalog has none or it is not a
	 * stream.
	 */
	private byte[] xmpMetadata;

	/**
	 * Constructor does none-static initialization. Note that many of the
	 * attributes may be unspecified in the document and consequently null.
	 * 
	 * 
	 * @param pageCount
	 *            Number of pages in the PDF document
	 * @param infoDict
	 * @param catalog
	 */
	public DocumentMetadata(int pageCount, PDFDictionary infoDict, PDFDictionary catalog) throws PDFException {

		this.pageCount = pageCount;

		// A null info dictionary leaves every string and date null, but the XMP lookup below still
		// runs, so catalog must never be null.
		if (infoDict != null) {

			// Each entry is cast to PDFString, so an entry of another object type fails with
			// ClassCastException rather than being skipped.
			if (infoDict.get("Title") != null)
				title = ((PDFString) infoDict.get("Title")).getString();
			if (infoDict.get("Author") != null)
				author = ((PDFString) infoDict.get("Author")).getString();
			if (infoDict.get("Subject") != null)
				subject = ((PDFString) infoDict.get("Subject")).getString();
			if (infoDict.get("Keywords") != null)
				keywords = ((PDFString) infoDict.get("Keywords")).getString();
			if (infoDict.get("Creator") != null)
				creator = ((PDFString) infoDict.get("Creator")).getString();
			if (infoDict.get("Producer") != null)
				producer = ((PDFString) infoDict.get("Producer")).getString();
			// Dates are stored as text in the dictionary and parsed here, so a malformed date
			// string surfaces whatever parsePdfDate does with it.
			if (infoDict.get("CreationDate") != null)
				creationDate = PdfConverter.parsePdfDate(((PDFString) infoDict.get("CreationDate")).getString());
			if (infoDict.get("ModDate") != null)
				modDate = PdfConverter.parsePdfDate(((PDFString) infoDict.get("ModDate")).getString());

		}

		PdfObject xmpStream = catalog.get("Metadata");
		// A Metadata entry that is not a stream is ignored, leaving xmpMetadata null.
		if (xmpStream != null && xmpStream instanceof PdfStream) {
			xmpMetadata = ((PdfStream)xmpStream).getDecodedBytes();
		}
	}

	/**
	 * getter for the title value
	 * 
	 * @return value being returned
	 */
	public String getTitle() {
		return title;
	}

	@Override
	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * getter for author value
	 * 
	 * @return String
	 */
	public String getAuthor() {
		return author;
	}

	/**
	 * getter for the subject value
	 * 
	 * @return String
	 */
	public String getSubject() {
		return subject;
	}

	/**
	 * getter for the keywords value
	 * 
	 * @return String
	 */
	public String getKeywords() {
		return keywords;
	}

	/**
	 * getter for the creator value
	 * 
	 * @return String
	 */
	public String getCreator() {
		return creator;
	}

	/**
	 * getter for the producer value
	 * 
	 * @return String
	 */
	public String getProducer() {
		return producer;
	}

	/**
	 * getter for the creation date value
	 * 
	 * @return Date
	 */
	public Date getCreationDate() {
		return creationDate;
	}

	/**
	 * getter for the modified date value
	 * 
	 * @return Date
	 */
	public Date getModDate() {
		return modDate;
	}

	/**
	 * getter for the number of pages in this document
	 * 
	 * @return int
	 */
	public int getPageCount() {
		return pageCount;
	}

	@Override
	public void setAuthor(String author) {
		this.author = author;
	}

	@Override
	public void setCustomProperty(String key, String value) throws PDFException {
		// A null value deletes the key rather than storing null, since Hashtable rejects null
		// values; removing from a table never created is a no-op.
		if (value == null) {
			if (customProperties != null)
				customProperties.remove(key);
		} else {
			// The table is created lazily on the first non-null value.
			if (customProperties == null)
				customProperties = new Hashtable();

			customProperties.put(key, value);
		}
	}
	

	@Override
	public String getCustomProperty(String key) {
		// Returns null both when no custom property was ever set and when this key is absent.
		if (customProperties == null)
			return null;
		return (String)customProperties.get(key);
	}

	@Override
	public void setCreationDate(Date creationDate) {
		this.creationDate = creationDate;
	}

	@Override
	public void setCreator(String creator) {
		this.creator = creator;
	}

	@Override
	public void setKeywords(String keywords) {
		this.keywords = keywords;
	}

	@Override
	public void setModifiedDate(Date date) {
		this.modDate = date;
	}

	@Override
	public void setProducer(String producer) {
		this.producer = producer;
	}

	@Override
	public void setSubject(String subject) {
		this.subject = subject;
	}

	@Override
	public String getXMPMetadata(String encoding) throws UnsupportedEncodingException {
		// Throws NullPointerException when the document had no XMP stream and none was set.
		return new String(xmpMetadata, encoding);
	}

	@Override
	public byte[] getXMPMetadata() {
		// Returns the internal array itself, so changes by the caller alter this object's
		// metadata.
		return xmpMetadata;
	}
	
	@Override
	public void setXMPMetadata(byte[] xmpMetadata) {
		this.xmpMetadata = xmpMetadata; 
	}

	@Override
	public void setXMPMetadata(String xmpMetadata, String encoding) throws PDFException, UnsupportedEncodingException {
		// A null string throws NullPointerException; an unknown encoding name throws
		// UnsupportedEncodingException and leaves the previous bytes in place.
		this.xmpMetadata = xmpMetadata.getBytes(encoding);
	}
}
