package com.solvalio.pdf.document;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Hashtable;

import org.junit.jupiter.api.Test;

import com.solvalio.pdf.objects.PDFDictionary;
import com.solvalio.pdf.objects.PDFName;
import com.solvalio.pdf.objects.PdfInteger;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfReference;

class ObjectStoreTest {
	@Test
	void loadsOnDemandAndTracksChanges() throws Exception {
		int[] reads = { 0 };
		ObjectStore store = new ObjectStore((num, gen) -> {
			reads[0]++;
			PDFDictionary d = new PDFDictionary();
			d.put("N", new PdfInteger(num));
			return d;
		}, 10);
		PdfReference ref = new PdfReference(store, 3, 0);
		assertEquals(3, ((PDFDictionary) ref.resolve()).getObject("N").getInt());
		ref.resolve();
		assertEquals(1, reads[0]);
		assertTrue(!store.isModified(ref));
		((PDFDictionary) ref.resolve()).put("Changed", new PdfInteger(1));
		assertTrue(store.isModified(ref));
		assertEquals(10, store.createReference(new PdfInteger(5)).getObjectNumber());
	}

	@Test
	void importsObjectsFromAnotherStore() throws Exception {
		ObjectStore a = new ObjectStore(), b = new ObjectStore();
		PDFDictionary page = new PDFDictionary(), parent = new PDFDictionary();
		PdfReference pageRef = a.createReference(page);
		PdfReference parentRef = a.createReference(parent);
		page.put("Parent", parentRef);
		parent.put("Kid", pageRef);
		parent.put("Type", new PDFName("Pages"));

		PDFDictionary copy = (PDFDictionary) page.copy();
		b.importObject(copy, new Hashtable());
		PdfReference imported = (PdfReference) copy.getRawObject("Parent");
		assertSame(b, imported.getDocument());
		PDFDictionary importedParent = (PDFDictionary) imported.resolve();
		assertNotSame(parent, importedParent);
		assertEquals("Pages", importedParent.getObject("Type").getName());
		// the cycle back to the page ends in the store too
		PdfObject kid = importedParent.getRawObject("Kid");
		assertSame(b, ((PdfReference) kid).getDocument());
		assertSame(imported, ((PDFDictionary) kid.resolve()).getRawObject("Parent"));
	}
}
