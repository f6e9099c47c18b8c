package com.solvalio.pdf.annot.ui;

import com.solvalio.page.DocumentView;
import com.solvalio.page.NamedDestinations;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.graphics.resources.LayerManager;
import com.solvalio.pdf.objects.PDFDictionary;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.viewer.actions.TriggerActions;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Reads an additional-actions (AA) dictionary into the actions of each trigger.
 */
public class ActionFactory {
	/**
	 * @return the actions by trigger key, or null when there is no AA dictionary
	 */
	public static TriggerActions createActions(PDFDictionary aa, DocumentView document, NamedDestinations context,
			LayerManager layers) throws PDFException {
		if (aa == null) {
			return null;
		}
		TriggerActions actions = new TriggerActions();
		Enumeration keys = aa.keys();
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			PdfObject action = aa.getObject(key);
			Vector list = new Vector();
			// A non-dictionary value still gets its trigger key, with an empty list.
			if (action instanceof PDFDictionary) {
				// Whether some actions were unsupported is not reported. Those actions are simply
				// missing from the list.
				ActionUtils.loadActions((PDFDictionary) action, list, context, layers);
			}
			actions.put(key, list);
		}
		// Cleared after all puts, so a freshly read set starts unmodified.
		actions.setModified(false);
		return actions;
	}
}
