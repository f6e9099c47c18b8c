package com.solvalio.viewer.actions;

/**
 * Goes to a page of another PDF file.
 */
public class RemoteGotoAction implements AnnotationItem {
	private String file;

	private int pageNumber;

	/**
	 * @param pageNumber
	 *            The 1 based page to show, or -1 for the file's own open page
	 */
	public RemoteGotoAction(String file, int pageNumber) {
		// The file is stored as given; a relative path is not resolved here.
		this.file = file;
		this.pageNumber = pageNumber;
	}

	public String getFile() {
		return file;
	}

	public int getPageNumber() {
		return pageNumber;
	}
}
