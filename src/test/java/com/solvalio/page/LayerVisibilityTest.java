/*
 * Checks how LayerVisibility decides visibility for an optional content membership dictionary or a
 * single group, against a LayerManager loaded from a catalog whose default configuration switches
 * one of two groups off. The helpers build the OCG, array and OCMD dictionaries. The test checks
 * the four policies against the loaded states, then flips group states through the manager and
 * checks that a listener on a LayerVisibility hears each change in order.
 */
package com.solvalio.page;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvalio.pdf.Layer;
import com.solvalio.pdf.graphics.resources.LayerManager;
import com.solvalio.pdf.objects.PDFDictionary;
import com.solvalio.pdf.objects.PDFName;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.objects.PdfArray;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class LayerVisibilityTest {
	static PDFDictionary ocg(String name) {
		PDFDictionary d = new PDFDictionary();
		d.put("Type", new PDFName("OCG"));
		d.put("Name", new PDFString(name));
		return d;
	}

	static PdfArray array(Object... items) {
		PdfArray a = new PdfArray();
		for (Object o : items)
			a.addElement((com.solvalio.pdf.objects.PdfObject) o);
		return a;
	}

	static PDFDictionary ocmd(String policy, PDFDictionary... groups) {
		PDFDictionary d = new PDFDictionary();
		d.put("Type", new PDFName("OCMD"));
		// The cast to Object[] hands the groups over as the varargs array itself, so each group
		// becomes its own element instead of the whole array becoming one element.
		d.put("OCGs", array((Object[]) groups));
		d.put("P", new PDFName(policy));
		return d;
	}

	@Test
	void policiesFollowTheLayersAndListenersHearEachChange() throws Exception {
		PDFDictionary on = ocg("On"), off = ocg("Off");
		PDFDictionary config = new PDFDictionary();
		config.put("OFF", array(off));
		config.put("Order", array(on, off));
		PDFDictionary props = new PDFDictionary();
		props.put("OCGs", array(on, off));
		props.put("D", config);
		PDFDictionary catalog = new PDFDictionary();
		catalog.put("OCProperties", props);
		LayerManager layers = new LayerManager();
		// The default configuration's OFF array names only the Off group, so after loading On is
		// visible and Off is hidden.
		assertEquals(2, layers.loadLayers(catalog).size());

		// With On visible and Off hidden, AnyOn and AnyOff both hold, since one group is each way,
		// while AllOn and AllOff both fail.
		assertTrue(new LayerVisibility(ocmd("AnyOn", on, off), layers).isVisible());
		assertFalse(new LayerVisibility(ocmd("AllOn", on, off), layers).isVisible());
		assertTrue(new LayerVisibility(ocmd("AnyOff", on, off), layers).isVisible());
		assertFalse(new LayerVisibility(ocmd("AllOff", on, off), layers).isVisible());
		// A bare OCG instead of an OCMD follows its own group's state.
		assertFalse(new LayerVisibility(off, layers).isVisible());

		LayerVisibility all = new LayerVisibility(ocmd("AllOn", on, off), layers);
		List<String> heard = new ArrayList<>();
		all.addListener((Layer layer, boolean visible) -> heard.add(layer.getName() + "=" + visible));
		// Turning Off on leaves both groups visible, so AllOn now holds; the listener records this
		// change first.
		layers.getGroup(off).setVisible(true);
		assertTrue(all.isVisible());
		layers.getGroup(on).setVisible(false);
		assertFalse(all.isVisible());
		// Each entry is the layer name and its new state, in the order the two setVisible calls
		// ran.
		assertEquals(List.of("Off=true", "On=false"), heard);
	}
}
