/*
 * Checks PageResources: names given to XObjects and fonts added to a page that only inherits its
 * resources, and reuse of names for a reference already present. It also covers mergeResources
 * renaming source fonts whose names clash with the target, renameResources rewriting those names
 * in content bytes, and prepareCopy pulling inherited page attributes up the Parent chain.
 */
package com.solvalio.pdf.graphics.resources;

import static org.junit.jupiter.api.Assertions.*;

import com.solvalio.document.io.EditableParser;
import com.solvalio.pdf.objects.PDFDictionary;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfReference;
import com.solvalio.pdf.objects.PdfStream;

import java.util.Hashtable;

import org.junit.jupiter.api.Test;

class PageResourcesTest {
	/**
	 * Serves only to hand out PdfReferences through addObject, so resource entries are indirect as
	 * in a parsed file.
	 */
	private final EditableParser store = new EditableParser(new PdfArray());

	@Test
	void addingToAnInheritingPageGivesItItsOwnResourcesAndReusesNames() throws Exception {
		PDFDictionary inherited = new PDFDictionary();
		PDFDictionary xobjects = new PDFDictionary();
		PdfReference old = store.addObject(new PdfStream());
		xobjects.put("Im1", old);
		inherited.put("XObject", xobjects);
		PDFDictionary page = new PDFDictionary();
		// The page has no Resources of its own yet; the inherited dictionary is the only source of
		// existing names.
		PageResources res = new PageResources(null, inherited);

		PdfReference img = store.addObject(new PdfStream());
		String name = res.addXObject(page, img);
		// Im1 is already used in the inherited XObject dictionary, so the first free name is Im2.
		assertEquals("Im2", name);
		// Adding the same reference again returns its existing name instead of creating Im3.
		// Adding the inherited image's reference returns its inherited name Im1.
		assertEquals(name, res.addXObject(page, img));
		assertEquals("Im1", res.addXObject(page, old));
		assertNull(xobjects.getExact("Im2"), "the inherited dictionary is not changed");
		// The first add created a Resources dictionary on the page itself, holding the new entry.
		PDFDictionary own = (PDFDictionary) page.getObject("Resources");
		assertNotNull(((PDFDictionary) own.getObject("XObject")).getExact("Im2"));

		res.release("F1");
		assertEquals("F2", res.addFontResource(page, store.addObject(new PDFDictionary())));
		res.remove("Im2");
		// After remove, Im2 no longer resolves while the font added in between still does.
		assertNull(res.getResource("Im2"));
		assertNotNull(res.getResource("F2"));
	}

	@Test
	void mergedNamesThatClashAreRenamedInTheContentButNotInStrings() throws Exception {
		PDFDictionary target = new PDFDictionary(), source = new PDFDictionary();
		PDFDictionary tf = new PDFDictionary(), sf = new PDFDictionary();
		tf.put("F1", store.addObject(new PDFDictionary()));
		sf.put("F1", store.addObject(new PDFDictionary()));
		sf.put("F9", store.addObject(new PDFDictionary()));
		target.put("Font", tf);
		source.put("Font", sf);
		// Returns only the names that had to change. Source F1 clashes with target F1 and becomes
		// F1_1. F9 is copied into the target font dictionary under its own name and is absent from
		// the table.
		Hashtable renamed = PageResources.mergeResources(target, source);
		assertEquals("F1_1", renamed.get("F1"));
		assertNull(renamed.get("F9"));
		assertNotNull(tf.getExact("F9"));

		PdfStream content = new PdfStream();
		content.setRawData("BT /F1 12 Tf (/F1 stays) Tj /F9 1 Tf ET".getBytes());
		// Only name tokens are rewritten. The /F1 inside the string literal and the unrenamed /F9
		// stay as they were.
		assertEquals("BT /F1_1 12 Tf (/F1 stays) Tj /F9 1 Tf ET", new String(PageResources.renameResources(renamed, content)));
	}

	@Test
	void aCopiedPageTakesWhatItInheritedAndKeepsItsOwn() throws Exception {
		PDFDictionary root = new PDFDictionary(), mid = new PDFDictionary(), page = new PDFDictionary();
		PdfArray box = new PdfArray();
		root.put("MediaBox", box);
		root.put("Rotate", new com.solvalio.pdf.objects.PdfInteger(90));
		mid.put("Parent", root);
		page.put("Parent", mid);
		page.put("Rotate", new com.solvalio.pdf.objects.PdfInteger(0));
		// MediaBox is found on the root two Parent steps up and is placed on the page as the same
		// array object. The page's own Rotate 0 beats the inherited 90, and CropBox is not added
		// because no node in the chain has one.
		PageResources.prepareCopy(page);
		assertSame(box, page.getRawObject("MediaBox"));
		assertEquals(0, page.getObject("Rotate").getInt());
		assertNull(page.getRawObject("CropBox"));
	}
}
