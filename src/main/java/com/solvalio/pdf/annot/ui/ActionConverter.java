package com.solvalio.pdf.annot.ui;

import java.util.Vector;

import com.solvalio.page.NamedDestinations;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.graphics.resources.LayerManager;
import com.solvalio.pdf.objects.PDFDictionary;
import com.solvalio.viewer.actions.AnnotationItem;
import com.solvalio.viewer.actions.ScriptAction;

/**
 * Turns a field's trigger action dictionaries (with their Next chains) into viewer actions and
 * back, through ActionUtils.
 */
public class ActionConverter {

	/**
	 * Adds the actions of the dictionary and of its Next entries to actions.
	 * 
	 * @return true if one of them is a JavaScript action
	 */
	public static boolean readActions(PDFDictionary action, Vector actions, NamedDestinations context, LayerManager caches) throws PDFException {
		// The list may already hold actions. Only those added by this call are scanned for
		// scripts.
		int first = actions.size();
		ActionUtils.loadActions(action, actions, context, caches);
		for (int i = first; i < actions.size(); i++) {
			if (actions.get(i) instanceof ScriptAction) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The action dictionary of an action. The context serves destinations and is not used.
	 */
	public static PDFDictionary toDictionary(AnnotationItem item, NamedDestinations context) throws PDFException {
		// Passing no catalog makes a destination's page be written as a page number, never as a
		// reference.
		return ActionUtils.toDictionary(item, null);
	}
}
