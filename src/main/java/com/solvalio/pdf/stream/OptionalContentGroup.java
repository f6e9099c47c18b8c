package com.solvalio.pdf.stream;

import com.solvalio.logging.Log;
import com.solvalio.pdf.Layer;
import com.solvalio.pdf.LayerListener;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PDFDictionary;
import com.solvalio.pdf.objects.PDFName;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfReference;

import java.util.Vector;

/**
 * An optional content group (OCG): a layer with an on/off state, radio-button groups that turn
 * the others off, and usage settings per mode (View, Print, Export).
 */
public class OptionalContentGroup implements Layer {
	private PdfReference reference;
	private String name;
	private boolean visible;
	private Vector radioGroup;
	private Vector listeners = new Vector();

	/**
	 * @param state 1 for on, 0 for off
	 */
	public OptionalContentGroup(PdfReference reference, String name, int state) {
		this.reference = reference;
		this.name = name;
		// Any state but 0 counts as on.
		this.visible = state != 0;
	}

	/**
	 * @return true when the usage dictionary has an entry for the event (View, Print, Export)
	 */
	public static boolean hasUsage(PDFDictionary usage, String event) throws PDFException {
		// Only checks that the entry exists, not what state it gives; usage must not be null.
		return usage.getObject(event) != null;
	}

	public PdfReference getReference() {
		return reference;
	}

	/**
	 * @return the OCG dictionary, or null without a reference or when it can't be read
	 */
	public PDFDictionary getDictionary() {
		try {
			return reference == null ? null : (PDFDictionary) reference.resolve();
		} catch (PDFException e) {
			Log.error(e);
			return null;
		}
	}

	public String getName() {
		return name;
	}

	public boolean isVisible() {
		return visible;
	}

	/**
	 * Visibility in a mode: the group's /Usage state for it (ViewState, PrintState, ExportState)
	 * when there is one, else its on/off state.
	 */
	public boolean isVisible(String mode) {
		try {
			PDFDictionary dict = getDictionary();
			PdfObject usage = dict == null ? null : dict.getObject("Usage");
			if (usage instanceof PDFDictionary) {
				PdfObject entry = ((PDFDictionary) usage).getObject(mode);
				if (entry instanceof PDFDictionary) {
					// The state key is the mode plus "State": in the View dictionary it is
					// ViewState. Only a name is used; ON shows the group, any other name hides it.
					PdfObject state = ((PDFDictionary) entry).getObject(mode + "State");
					if (state instanceof PDFName)
						return state.isNamed("ON");
				}
			}
		} catch (PDFException e) {
			// an unreadable usage leaves the plain state
		}
		return visible;
	}

	/**
	 * Shows or hides the group; showing it hides the other groups of its radio group.
	 */
	public void setVisible(boolean visible) {
		// Returning early when nothing changes ends the recursion: peers that are already off fire
		// no events and never call back into this group.
		if (this.visible == visible)
			return;
		this.visible = visible;
		if (visible && radioGroup != null) {
			for (int i = 0; i < radioGroup.size(); i++) {
				Object other = radioGroup.get(i);
				if (other != this)
					((OptionalContentGroup) other).setVisible(false);
			}
		}
		// Listeners hear of this change after the peers were switched off, so a peer's off event
		// comes before this group's on event.
		for (int i = 0; i < listeners.size(); i++)
			((LayerListener) listeners.get(i)).stateChanged(this, visible);
	}

	public void setRadioGroup(Vector radioGroup) {
		// The vector is shared, not copied; every group of one radio group should hold the same
		// vector, which may include this group itself.
		this.radioGroup = radioGroup;
	}

	public void addLayerListener(LayerListener listener) {
		// A listener is added only once, so one removal takes it away.
		if (!listeners.contains(listener))
			listeners.add(listener);
	}

	public void removeLayerListener(LayerListener listener) {
		listeners.remove(listener);
	}
}
