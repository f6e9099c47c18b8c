package com.solvalio.pdf.annot.ui;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PDFDictionary;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfObject;

/**
 * Removes the go-to actions that jump to a page being removed.
 */
public class ActionPruner {
	/**
	 * Removes the owner's entry when its action goes to the page, putting the action chained after
	 * it through its Next in its place; otherwise removes the actions of its Next chain that do.
	 * 
	 * @param owner the dictionary holding the action
	 * @param key the action's key in the owner
	 * @param action the action
	 * @param page the page being removed
	 */
	public static void removePageActions(PDFDictionary owner, String key, PDFDictionary action, PDFDictionary page)
			throws PDFException {
		if (goesTo(action, page)) {
			owner.removeIgnoreCase(key);
			PdfObject after = action.getObject("Next"); //$NON-NLS-1$
			if (after instanceof PDFDictionary) {
				owner.put(key, action.getRawObject("Next")); //$NON-NLS-1$
				removePageActions(owner, key, (PDFDictionary) after, page);
			}
			return;
		}
		PdfObject next = action.getObject("Next"); //$NON-NLS-1$
		if (next instanceof PDFDictionary) {
			removePageActions(action, "Next", (PDFDictionary) next, page); //$NON-NLS-1$
		} else if (next instanceof PdfArray) {
			PdfArray actions = (PdfArray) next;
			for (int i = actions.size() - 1; i >= 0; i--) {
				PdfObject a = actions.getResolved(i);
				if (a instanceof PDFDictionary) {
					PdfObject after = ((PDFDictionary) a).getObject("Next"); //$NON-NLS-1$
					if (goesTo((PDFDictionary) a, page)) {
						if (after instanceof PDFDictionary) {
							// the action chained after it takes its place and is looked at next
							actions.set(i, ((PDFDictionary) a).getRawObject("Next")); //$NON-NLS-1$
							i++;
						} else
							actions.removeAt(i);
					} else {
						if (after instanceof PDFDictionary) {
							removePageActions((PDFDictionary) a, "Next", (PDFDictionary) after, page); //$NON-NLS-1$
						}
					}
				}
			}
		}
	}

	/**
	 * @return true for a GoTo action whose destination array starts with the page
	 */
	private static boolean goesTo(PDFDictionary action, PDFDictionary page) throws PDFException {
		PdfObject type = action.getObject("S"); //$NON-NLS-1$
		if (type == null || !type.isNamed("GoTo")) { //$NON-NLS-1$
			return false;
		}
		PdfObject dest = action.getObject("D"); //$NON-NLS-1$
		return dest instanceof PdfArray && ((PdfArray) dest).size() > 0 && ((PdfArray) dest).getResolved(0) == page;
	}
}
