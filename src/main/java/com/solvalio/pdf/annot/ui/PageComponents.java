package com.solvalio.pdf.annot.ui;

import com.solvalio.page.DocumentView;
import com.solvalio.pdf.annotations.AnnotationSelectionManager;
import com.solvalio.viewer.PdfViewer;

import java.util.Vector;

/**
 * The annotation components of the document a viewer shows: the selection,
 * the keys of the widgets hidden by hide actions and the components hidden by
 * scripts.
 */
public class PageComponents extends AnnotationSelectionManager {
	private final Vector hiddenKeys = new Vector();

	private final Vector hiddenComponents = new Vector();

	public PageComponents(PdfViewer viewer) {
		super(viewer);
	}

	/**
	 * Starts over for a new document.
	 */
	public void setDocument(DocumentView document) {
		// The document itself is not stored. A new document only drops the selection and the
		// hidden lists of the last one.
		clear();
	}

	public void clear() {
		super.clear();
		hiddenKeys.clear();
		hiddenComponents.clear();
	}

	/**
	 * @return the keys of the widgets a hide action hid
	 */
	public Vector getHiddenKeys() {
		// The live list is returned, so callers change the hidden state directly.
		return hiddenKeys;
	}

	/**
	 * @return the components a script hid
	 */
	public Vector getHiddenComponents() {
		return hiddenComponents;
	}
}
