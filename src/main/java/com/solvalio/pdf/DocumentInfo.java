/*
 * Declares reading and changing a document's information: text entries, creation and modification
 * dates, named custom properties, XMP metadata as raw bytes or text in a named encoding, and a
 * page count. Subclasses supply all behaviour and state.
 */
package com.solvalio.pdf;

import java.io.UnsupportedEncodingException;
import java.util.Date;

/**
 * The information of a document: the values of its info dictionary and its page count.
 */
public abstract class DocumentInfo {
	public abstract String getTitle();

	public abstract String getAuthor();

	public abstract String getSubject();

	public abstract String getKeywords();

	public abstract String getCreator();

	public abstract String getProducer();

	public abstract Date getCreationDate();

	public abstract Date getModDate();

	/**
	 * Read-only here: there is no matching setter.
	 */
	public abstract int getPageCount();

	public abstract void setCreationDate(Date creationDate);

	public abstract void setModifiedDate(Date date);

	public abstract void setProducer(String producer);

	public abstract void setTitle(String title);

	public abstract void setAuthor(String author);

	public abstract void setSubject(String subject);

	public abstract void setKeywords(String keywords);

	public abstract void setCreator(String creator);

	public abstract String getCustomProperty(String key);

	/**
	 * The only text setter that declares PDFException, so callers must handle a failed write.
	 */
	public abstract void setCustomProperty(String key, String value) throws PDFException;

	public abstract byte[] getXMPMetadata();

	/**
	 * Callers must handle UnsupportedEncodingException for an encoding name the platform does not
	 * know.
	 */
	public abstract String getXMPMetadata(String encoding) throws UnsupportedEncodingException;

	public abstract void setXMPMetadata(byte[] xmpMetadata);

	public abstract void setXMPMetadata(String xmpMetadata, String encoding) throws PDFException, UnsupportedEncodingException;
}
