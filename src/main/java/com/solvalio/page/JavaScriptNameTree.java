package com.solvalio.page;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PDFDictionary;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.viewer.actions.ScriptAction;

import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * The document-level scripts of the catalog's Names/JavaScript name tree, read once: each name
 * maps to the ScriptAction of its JavaScript action. Entries that are not JavaScript actions are
 * left out.
 */
public class JavaScriptNameTree {
	/**
	 * A later entry with the same name replaces the earlier one. A node's own Names are stored
	 * before its Kids are read, so a kid's entry wins over its parent's.
	 */
	private Hashtable names = new Hashtable();

	public JavaScriptNameTree(PDFDictionary root) throws PDFException {
		// Identity, not equals: only the very same dictionary object counts as visited, so two
		// equal-looking nodes are both read.
		collect(root, new IdentityHashMap());
	}

	private void collect(PDFDictionary node, Map visited) throws PDFException {
		// A node seen before is skipped, so a Kids cycle ends.
		if (visited.put(node, Boolean.TRUE) != null) {
			return;
		}
		PdfObject namesObj = node.getObject("Names"); //$NON-NLS-1$
		if (namesObj instanceof PdfArray) {
			PdfArray pairs = (PdfArray) namesObj;
			// Reads the array as key, value pairs. A trailing key without a value is skipped: with
			// 5 items, pairs 0-1 and 2-3 are read and item 4 is not. An empty array runs no pass.
			for (int i = 0; i < pairs.size() - 1; i += 2) {
				PdfObject key = pairs.getResolved(i);
				PdfObject action = pairs.getResolved(i + 1);
				String script = action instanceof PDFDictionary ? getScript((PDFDictionary) action) : null;
				if (key != null && script != null) {
					names.put(key.getName(), new ScriptAction(script));
				}
			}
		}
		PdfObject kidsObj = node.getObject("Kids"); //$NON-NLS-1$
		if (kidsObj instanceof PdfArray) {
			PdfArray kids = (PdfArray) kidsObj;
			for (int i = 0; i < kids.size(); i++) {
				PdfObject kid = kids.getResolved(i);
				if (kid instanceof PDFDictionary) {
					collect((PDFDictionary) kid, visited);
				}
			}
		}
	}

	/**
	 * @return the JS text of a JavaScript action (a string or a stream), or null
	 */
	private static String getScript(PDFDictionary action) throws PDFException {
		PdfObject s = action.getObject("S"); //$NON-NLS-1$
		if (s == null || !s.isNamed("JavaScript")) { //$NON-NLS-1$
			return null;
		}
		PdfObject js = action.getObject("JS"); //$NON-NLS-1$
		if (js instanceof PDFString) {
			return js.getName();
		}
		if (js instanceof PdfStream) {
			byte[] bytes = ((PdfStream) js).getDecodedBytes();
			// A text stream with a byte order mark is UTF-16BE; any other is read byte for byte.
			if (bytes.length >= 2 && (bytes[0] & 0xff) == 0xfe && (bytes[1] & 0xff) == 0xff) {
				// The two mark bytes are left out of the text.
				return new String(bytes, 2, bytes.length - 2, StandardCharsets.UTF_16BE);
			}
			return new String(bytes, StandardCharsets.ISO_8859_1);
		}
		return null;
	}

	/**
	 * @return the scripts by name (the live table)
	 */
	public Hashtable getNames() {
		return names;
	}
}
