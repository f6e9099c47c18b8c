package com.solvalio.model.page;

import com.solvalio.core.condition.ContentCondition;
import com.solvalio.pdf.Layer;
import com.solvalio.pdf.LayerListener;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.graphics.resources.LayerManager;
import com.solvalio.pdf.objects.PDFDictionary;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfObject;

import java.util.Vector;

/**
 * The optional content an annotation belongs to (its OC entry): one layer (an OCG), or a
 * membership dictionary (OCMD) whose visibility policy (P) combines several layers.
 */
public class OptionalContent implements ContentCondition {
	private Vector layers = new Vector();

	private String policy = "AnyOn";

	/**
	 * Reads an OCG or OCMD dictionary; the layers come from the document's layer manager.
	 */
	public OptionalContent(PDFDictionary oc, LayerManager layerManager) throws PDFException {
		PdfObject type = oc.getValue("Type");
		if (type != null && "OCMD".equals(type.getName())) {
			PdfObject ocgs = oc.getValue("OCGs");
			if (ocgs instanceof PdfArray) {
				for (int i = 0; i < ((PdfArray) ocgs).size(); i++) {
					PdfObject g = ((PdfArray) ocgs).getResolved(i);
					if (g instanceof PDFDictionary)
						layers.add(layerManager.getGroup((PDFDictionary) g));
				}
			} else if (ocgs instanceof PDFDictionary) {
				layers.add(layerManager.getGroup((PDFDictionary) ocgs));
			}
			if (oc.getValue("P") != null)
				policy = oc.getValue("P").getName();
		} else {
			layers.add(layerManager.getGroup(oc));
		}
	}

	public OptionalContent(Layer layer) {
		layers.add(layer);
	}

	/**
	 * @return the visibility by the policy: AnyOn (default), AllOn, AnyOff or AllOff; visible
	 *         without layers
	 */
	public boolean isVisible() {
		if (layers.isEmpty())
			return true;
		int on = 0;
		for (int i = 0; i < layers.size(); i++) {
			if (((Layer) layers.get(i)).isVisible())
				on++;
		}
		if ("AllOn".equals(policy))
			return on == layers.size();
		if ("AnyOff".equals(policy))
			return on < layers.size();
		if ("AllOff".equals(policy))
			return on == 0;
		return on > 0;
	}

	public void addListener(LayerListener listener) {
		for (int i = 0; i < layers.size(); i++)
			((Layer) layers.get(i)).addLayerListener(listener);
	}

	public void removeListener(LayerListener listener) {
		for (int i = 0; i < layers.size(); i++)
			((Layer) layers.get(i)).removeLayerListener(listener);
	}
}
