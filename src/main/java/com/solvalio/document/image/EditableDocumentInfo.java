package com.solvalio.document.image;

import com.solvalio.pdf.DocumentInfo;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PDFDictionary;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.parser.PdfParser;
import com.solvalio.pdf.stream.PdfConverter;

import java.util.Date;

/**
 * The information of an editable document, kept in the Info dictionary of its trailer: values are
 * read from it and written into it, so that a save carries them. The dictionary is added as an
 * indirect object the first time a value is set on a document that has none.
 */
public class EditableDocumentInfo extends DocumentInfo {
	private int pageCount;
	private PDFDictionary trailer;
	private PdfParser parser;

	public EditableDocumentInfo(int pageCount, PDFDictionary trailer, PdfParser parser) {
		this.pageCount = pageCount;
		this.trailer = trailer;
		this.parser = parser;
	}

	private PDFDictionary getInfo(boolean create) {
		try {
			PdfObject info = trailer.getObject("Info");
			if (info instanceof PDFDictionary)
				return (PDFDictionary) info;
		} catch (PDFException e) {
			// an Info entry that cannot be read is replaced when a value is set
		}
		if (!create)
			return null;
		PDFDictionary info = new PDFDictionary();
		trailer.put("Info", parser.addObject(info));
		return info;
	}

	private String getString(String key) {
		PDFDictionary info = getInfo(false);
		try {
			PdfObject value = info != null ? info.getObject(key) : null;
			if (value instanceof PDFString)
				return ((PDFString) value).getString();
		} catch (PDFException e) {
			// an entry that cannot be read counts as missing
		}
		return null;
	}

	private Date getDate(String key) {
		String value = getString(key);
		return value != null ? PdfConverter.parsePdfDate(value) : null;
	}

	private void setString(String key, String value) {
		if (value == null)
			getInfo(true).remove(key);
		else
			getInfo(true).put(key, new PDFString(value));
	}

	private void setDate(String key, Date value) {
		if (value == null)
			getInfo(true).remove(key);
		else
			getInfo(true).put(key, PdfConverter.toPdfDate(value));
	}

	public String getTitle() {
		return getString("Title");
	}

	public String getAuthor() {
		return getString("Author");
	}

	public String getSubject() {
		return getString("Subject");
	}

	public String getKeywords() {
		return getString("Keywords");
	}

	public String getCreator() {
		return getString("Creator");
	}

	public String getProducer() {
		return getString("Producer");
	}

	public Date getCreationDate() {
		return getDate("CreationDate");
	}

	public Date getModDate() {
		return getDate("ModDate");
	}

	public int getPageCount() {
		return pageCount;
	}

	public void setCreationDate(Date creationDate) {
		setDate("CreationDate", creationDate);
	}

	public void setModifiedDate(Date date) {
		setDate("ModDate", date);
	}

	public void setProducer(String producer) {
		setString("Producer", producer);
	}
}
