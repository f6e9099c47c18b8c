package com.solvalio.model.page;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvalio.pdf.graphics.resources.LayerManager;
import com.solvalio.pdf.objects.PDFDictionary;
import com.solvalio.pdf.objects.PDFName;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.objects.PdfArray;

import org.junit.jupiter.api.Test;

class OptionalContentTest {

	private static PDFDictionary ocg(String name) {
		PDFDictionary d = new PDFDictionary();
		d.set("Type", new PDFName("OCG"));
		d.set("Name", new PDFString(name));
		return d;
	}

	@Test
	void membershipPolicyDecidesWhetherAnAnnotationShows() throws Exception {
		LayerManager layers = new LayerManager();
		PDFDictionary on = ocg("On"), off = ocg("Off");
		layers.getGroup(on).setVisible(true);
		layers.getGroup(off).setVisible(false);
		PDFDictionary ocmd = new PDFDictionary();
		ocmd.set("Type", new PDFName("OCMD"));
		PdfArray groups = new PdfArray();
		groups.add(on);
		groups.add(off);
		ocmd.set("OCGs", groups);

		assertTrue(new OptionalContent(ocmd, layers).isVisible(), "AnyOn is the default policy");
		ocmd.set("P", new PDFName("AllOn"));
		assertFalse(new OptionalContent(ocmd, layers).isVisible());
		ocmd.set("P", new PDFName("AnyOff"));
		assertTrue(new OptionalContent(ocmd, layers).isVisible());
		ocmd.set("P", new PDFName("AllOff"));
		assertFalse(new OptionalContent(ocmd, layers).isVisible());
		assertFalse(new OptionalContent(off, layers).isVisible(), "a plain OCG follows its layer");
	}
}
