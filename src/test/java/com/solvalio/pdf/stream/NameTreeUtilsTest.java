/*
 * Tests merging a source name tree of destinations into a target tree whose names are split over
 * two Kids leaves. The leaf helper builds each tree node from alternating name and integer
 * arguments.
 */
package com.solvalio.pdf.stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.solvalio.pdf.objects.PDFDictionary;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfInteger;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.junit.jupiter.api.Test;

class NameTreeUtilsTest {
	/**
	 * Arguments must alternate a String name and an Integer value; an odd count fails on pairs[i +
	 * 1], and any other type fails on the casts.
	 */
	static PDFDictionary leaf(Object... pairs) {
		PdfArray names = new PdfArray();
		for (int i = 0; i < pairs.length; i += 2) {
			names.addElement(new PDFString((String) pairs[i]));
			names.addElement(new PdfInteger((Integer) pairs[i + 1]));
		}
		PDFDictionary d = new PDFDictionary();
		d.put("Names", names);
		return d;
	}

	@Test
	void collidingSourceNamesAreRenamedAndTheTreeBecomesOneSortedLeaf() throws Exception {
		PDFDictionary target = new PDFDictionary();
		PdfArray kids = new PdfArray();
		kids.addElement(leaf("a", 1, "b", 2));
		kids.addElement(leaf("b_0", 3));
		target.put("Kids", kids);
		// Source b collides with the target's b, and b_0 is already taken in the second kid, so
		// the next free suffix is b_1. Source c collides with nothing and gets no entry in the
		// returned table.
		Hashtable renames = NameTreeUtils.mergeDestTrees(target, leaf("b", 4, "c", 5));
		assertEquals("b_1", renames.get("b"));
		assertNull(renames.get("c"));
		// After the merge the Kids array is gone and a single Names array holds all five pairs in
		// name order.
		assertNull(target.getObject("Kids"));
		PdfArray names = (PdfArray) target.getObject("Names");
		List<String> got = new ArrayList<>();
		for (int i = 0; i < names.size(); i += 2)
			got.add(names.getResolved(i).getName() + "=" + names.getResolved(i + 1).getInt());
		assertEquals(List.of("a=1", "b=2", "b_0=3", "b_1=4", "c=5"), got);
	}
}
