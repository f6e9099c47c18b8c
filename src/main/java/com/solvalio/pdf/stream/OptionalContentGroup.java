package com.solvalio.pdf.stream;

import com.solvalio.logging.Log;
import com.solvalio.pdf.Layer;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PDFDictionary;
import com.solvalio.pdf.objects.PDFName;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfReference;

import java.util.Vector;

/**
 * A layer backed by an optional content group (OCG) dictionary. Groups in a radio-button group
 * (rbgroups) share one Vector: showing one hides the others.
 */
public class OptionalContentGroup extends Layer {
	private PdfReference reference;
	private PDFDictionary dictionary;
	private Vector radioGroup;

	/**
	 * @param reference the group dictionary's reference
	 * @param name the group's name
	 * @param state 1 for on, anything else for off
	 */
	public OptionalContentGroup(PdfReference reference, String name, int state) throws PDFException {
		super(name, state == 1);
		this.reference = reference;
		if (reference != null) {
			dictionary = (PDFDictionary) reference.resolve();
		}
	}

	public PdfReference getReference() {
		return reference;
	}

	/**
	 * @return the group dictionary, or null when the group has no reference
	 */
	public PDFDictionary getDictionary() {
		return dictionary;
	}

	/**
	 * @param radioGroup the groups of this group's radio-button group, itself included
	 */
	public void setRadioGroup(Vector radioGroup) {
		this.radioGroup = radioGroup;
	}

	/**
	 * Showing a group of a radio-button group hides the other groups of it.
	 */
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		if (visible && radioGroup != null) {
			for (int i = 0; i < radioGroup.size(); i++) {
				Layer other = (Layer) radioGroup.get(i);
				if (other != this) {
					other.setVisible(false);
				}
			}
		}
	}

	/**
	 * The visibility for a use of the content ("View", "Print", "Export"): the group's Usage entry
	 * for it (ViewState, PrintState, ExportState) when there is one, else the layer's visibility.
	 */
	public boolean isVisible(String mode) {
		if (mode != null && dictionary != null) {
			try {
				PdfObject usage = dictionary.getObject("Usage");
				if (usage instanceof PDFDictionary) {
					PdfObject entry = ((PDFDictionary) usage).getObject(mode);
					if (entry instanceof PDFDictionary) {
						PdfObject state = ((PDFDictionary) entry).getObject(mode + "State"); //$NON-NLS-1$
						if (state instanceof PDFName) {
							return state.isNamed("ON"); //$NON-NLS-1$
						}
					}
				}
			} catch (PDFException e) {
				Log.error(e);
			}
		}
		return isVisible();
	}

	/**
	 * @return true if the Usage dictionary has an entry for the category ("View", "Print", ...)
	 */
	public static boolean hasUsage(PDFDictionary usage, String category) {
		try {
			return usage.getObject(category) != null;
		} catch (PDFException e) {
			Log.error(e);
			return false;
		}
	}
}
