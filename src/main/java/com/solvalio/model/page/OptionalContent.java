package com.solvalio.model.page;

import com.solvalio.page.LayerVisibility;
import com.solvalio.pdf.Layer;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.graphics.resources.LayerManager;
import com.solvalio.pdf.objects.PDFDictionary;

/**
 * The optional content an annotation belongs to (its OC entry): one layer (an OCG), or a
 * membership dictionary (OCMD) whose visibility policy (P) combines several layers. The layer
 * visibility of the page content does the work.
 */
public class OptionalContent extends LayerVisibility {
	/**
	 * Reads an OCG or OCMD dictionary; the layers come from the document's layer manager.
	 */
	public OptionalContent(PDFDictionary oc, LayerManager layerManager) throws PDFException {
		// Reading the dictionary and its layers is left to LayerVisibility.
		super(oc, layerManager);
	}

	/**
	 * For content tied to one layer already at hand, with no dictionary to read.
	 */
	public OptionalContent(Layer layer) {
		super(layer);
	}
}
