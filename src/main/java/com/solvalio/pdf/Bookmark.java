package com.solvalio.pdf;

import java.util.Vector;

/**
 * An entry of a document's outline (bookmarks). The root, returned by the document, has no title
 * and holds the top-level entries.
 */
public interface Bookmark {
	/**
	 * @return the entry's title; null for the root
	 */
	public String getTitle();

	/**
	 * Changes the entry's title. The root has none, and getTitle returns null for it.
	 */
	public void setTitle(String title);

	/**
	 * @return the entry above this one, or null for the root
	 */
	public Bookmark getParent();

	/**
	 * @return the entries below this one, in order
	 */
	public Vector getChildren();

	/**
	 * @return the page the entry goes to, from 0, or -1 when it goes to no page of the document
	 */
	public int getPageIndex();

	/**
	 * Adds an entry at the end of this one's children that goes to the given page, fitted in the
	 * window.
	 * 
	 * @param title the new entry's title
	 * @param pageIndex the page, from 0
	 * @return the new entry
	 * @throws PDFException if the document has no such page
	 */
	public Bookmark addChild(String title, int pageIndex) throws PDFException;

	/**
	 * Removes one of this entry's children, with the entries below it.
	 */
	public void removeChild(Bookmark child) throws PDFException;
}
