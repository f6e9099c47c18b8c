/*
 * Decides whether content tied to optional content is shown by combining the visibility of one or
 * more layers under a policy. The layer list and policy are fixed at construction, either from a
 * single Layer or from a PDF dictionary. That dictionary is either an OCMD, which lists several
 * groups and a /P policy, or a lone group resolved through the LayerManager. isVisible applies the
 * policy to the layers' current state, isVisibleIn checks a named mode, and listener calls are
 * passed on to every layer.
 */
package com.solvalio.page;

import com.solvalio.core.condition.ContentCondition;
import com.solvalio.pdf.Layer;
import com.solvalio.pdf.LayerListener;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.graphics.resources.LayerManager;
import com.solvalio.pdf.objects.PDFDictionary;
import com.solvalio.pdf.objects.PDFName;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.stream.OptionalContentGroup;

import java.util.Vector;

public class LayerVisibility implements ContentCondition {
	private Vector layers;
	private static final int MODE_ALL_ON = 1;
	private static final int MODE_ANY_ON = 2;
	private static final int MODE_ANY_OFF = 3;
	private static final int MODE_ALL_OFF = 4;

	/**
	 * Both constructors set this again, so any /P name that is not recognised leaves AnyOn in
	 * effect.
	 */
	private int policy = MODE_ANY_ON; // the default
	
	public LayerVisibility(Layer layer) {
		layers = new Vector();
		policy = MODE_ANY_ON;
		layers.add(layer);
	}
	
	/**
	 * create a layer association for an optional content membership dictionary (OCMD),
	 * or for a single optional content group dictionary
	 */
	public LayerVisibility(PDFDictionary dict, LayerManager layerMgr) throws PDFException {
		layers = new Vector();
		policy = MODE_ANY_ON; // the default
		
		PdfObject obj;
		// make sure that this is a OCMD
		PDFName pn = (PDFName) dict.getObject("Type");
		
		// A dictionary without /Type OCMD is treated as one group. If the manager returns no
		// group, the list stays empty, and isVisible then reports true.
		if (pn == null || !pn.isNamed("OCMD")) {
			OptionalContentGroup optionalContentGrp = layerMgr.getGroup(dict);
			if (optionalContentGrp != null) {
				layers.add(optionalContentGrp);
			}
		} else {
			// can be a dictionary or array of OCGs
			obj = dict.getObject("OCGs");
			if (obj != null) {
				if (obj instanceof PdfArray) {		
					PdfArray oa = (PdfArray) obj;
					for (int i=0; i<oa.size(); i++) {
						// Each array entry is resolved and cast to a dictionary, and entries the
						// manager does not map to a group are skipped.
						OptionalContentGroup optionalContentGrp = layerMgr.getGroup((PDFDictionary)oa.getResolved(i));
						if (optionalContentGrp != null) {
							layers.add(optionalContentGrp);
						}
					}
				} else if (obj instanceof PDFDictionary) {
					OptionalContentGroup optionalContentGrp = layerMgr.getGroup((PDFDictionary)obj);
					layers.add(optionalContentGrp);
				}
			}
			
			PDFName policyName = (PDFName) dict.getObject("P");
			// /P is read only for OCMDs; a lone group always uses AnyOn.
			if (policyName != null) {
				if (policyName.isNamed("AnyOn")) {
					policy = MODE_ANY_ON;
				} else if (policyName.isNamed("AnyOff")) {
					policy = MODE_ANY_OFF;
				} else if (policyName.isNamed("AllOff")) {
					policy = MODE_ALL_OFF;
				} else if (policyName.isNamed("AllOn")) {
					policy = MODE_ALL_ON;
				}
			}
		}
		
	}
	
	/**
	 * based upon the visibility policy, is this layer set to be viewed. 
	 */
	public boolean isVisible() {
		// With no layers nothing can hide the content, so it is drawn.
		if (layers.size() == 0)
			return true;
		
		// For example, with one layer on and one off: AllOn gives false, AnyOn true, AnyOff true
		// and AllOff false.
		if ( policy == MODE_ALL_ON) {
			for (int i=0; i<layers.size(); i++) {
				if (!((Layer)layers.get(i)).isVisible())
					return false;
			}
			return true;
		} else if (policy == MODE_ALL_OFF) {
			for (int i=0; i<layers.size(); i++) {
				if (((Layer)layers.get(i)).isVisible())
					return false;
			}
			return true;
		} else if (policy == MODE_ANY_ON) {
			for (int i=0; i<layers.size(); i++) {
				if (((Layer)layers.get(i)).isVisible())
					return true;
			}
			return false;
		} else if (policy == MODE_ANY_OFF) {
			for (int i=0; i<layers.size(); i++) {
				if (!((Layer)layers.get(i)).isVisible()) {
					return true;
				}
			}
			return false;
		}
		
		return true;
	}
	
	/**
	 * is this layer visible in this mode.
	 */
	public boolean isVisibleIn(String mode) {
		// Starts at true and ANDs each group's result, so an empty list, or one with no
		// OptionalContentGroup, gives true. The non-short-circuit & still calls isVisible(mode) on
		// every group.
		boolean result = true;
		for (int i=0; i<layers.size(); i++) {
			Layer layer = (Layer) layers.get(i);
			if (layer instanceof OptionalContentGroup) {
				result  = result & ((OptionalContentGroup)layer).isVisible(mode);
			}
		}
		return result;
	}

	/**
	 * Registering on every layer means a change to any one of them reaches the listener.
	 */
	public void addListener(LayerListener listener) {
		for (int i=0; i<layers.size(); i++) {
			Layer layer = (Layer) layers.get(i);
			layer.addLayerListener(listener);
		}
	}
	
	public void removeListener(LayerListener listener) {
		for (int i=0; i<layers.size(); i++) {
			Layer layer = (Layer) layers.get(i);
			layer.removeLayerListener(listener);
		}
	}
}
