package com.solvalio.pdf;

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

	public abstract int getPageCount();

	public abstract void setCreationDate(Date creationDate);

	public abstract void setModifiedDate(Date date);

	public abstract void setProducer(String producer);
}
