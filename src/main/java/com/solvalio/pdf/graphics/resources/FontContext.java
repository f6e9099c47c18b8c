package com.solvalio.pdf.graphics.resources;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.graphics.ResourceListProvider;
import com.solvalio.pdf.objects.PDFDictionary;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfReference;

import java.util.Enumeration;
import java.util.Vector;

/**
 * The resources a content stream names (fonts, XObjects, patterns, shadings, colour spaces,
 * graphics states, properties). A name a form's or pattern's own resources lack is looked up in
 * the resources of the content that draws it.
 */
public class FontContext {
	/**
	 * The resources of the drawing content; null ends the chain.
	 */
	private FontContext parent;
	protected PDFDictionary resources;

	public FontContext(FontContext parent, PDFDictionary resources) {
		this.parent = parent;
		this.resources = resources;
	}

	public PDFDictionary getResources() {
		return resources;
	}

	/**
	 * @return the entry name of the category dictionary key, here or in a parent; null if none
	 */
	private PdfObject lookup(String key, String name) throws PDFException {
		// With no resources of its own, the lookup goes straight to the parent.
		if (resources != null) {
			PdfObject category = resources.getObject(key);
			if (category instanceof PDFDictionary) {
				// A name found here hides the parent's; a missing name, or a category that is not
				// a dictionary, falls through to the parent.
				PdfObject entry = ((PDFDictionary) category).getExactResolved(name);
				if (entry != null)
					return entry;
			}
		}
		return parent == null ? null : parent.lookup(key, name);
	}

	private PDFDictionary lookupDictionary(String key, String name) throws PDFException {
		PdfObject o = lookup(key, name);
		// An entry of another kind counts as missing.
		return o instanceof PDFDictionary ? (PDFDictionary) o : null;
	}

	public PDFDictionary getFont(String name) throws PDFException {
		return lookupDictionary("Font", name);
	}

	public PDFDictionary getXObject(String name) throws PDFException {
		return lookupDictionary("XObject", name);
	}

	public PDFDictionary getPattern(String name) throws PDFException {
		return lookupDictionary("Pattern", name);
	}

	public PDFDictionary getShading(String name) throws PDFException {
		return lookupDictionary("Shading", name);
	}

	public PDFDictionary getExtGState(String name) throws PDFException {
		return lookupDictionary("ExtGState", name);
	}

	public PDFDictionary getProperties(String name) throws PDFException {
		return lookupDictionary("Properties", name);
	}

	/**
	 * @return the colour space entry: a name or an array
	 */
	public PdfObject getColorSpace(String name) throws PDFException {
		// Not cast to a dictionary: a colour space may be a name or an array.
		return lookup("ColorSpace", name);
	}

	/**
	 * @return the name an XObject resource gives the object ref points to (or the dictionary
	 *         itself), here or in a parent; null if none
	 */
	public String findResourceName(PDFDictionary dict, PdfReference ref) throws PDFException {
		PdfObject category = resources == null ? null : resources.getObject("XObject");
		if (category instanceof PDFDictionary) {
			PDFDictionary xobjects = (PDFDictionary) category;
			for (Enumeration e = xobjects.keys(); e.hasMoreElements();) {
				String key = (String) e.nextElement();
				PdfObject raw = xobjects.getExact(key);
				// Matches the reference as written, or the resolved object by identity; an equal
				// but distinct dictionary does not match.
				if ((ref != null && ref.equals(raw)) || (dict != null && xobjects.getExactResolved(key) == dict))
					return key;
			}
		}
		return parent == null ? null : parent.findResourceName(dict, ref);
	}

	/**
	 * The fonts this resource dictionary names (not its parents'), one PageFont each; none when the
	 * Font entry cannot be read.
	 */
	public Vector getFonts(ResourceListProvider cache) {
		Vector v = new Vector();
		try {
			PdfObject fonts = resources == null ? null : resources.getObject("Font");
			if (fonts instanceof PDFDictionary) {
				PDFDictionary d = (PDFDictionary) fonts;
				for (Enumeration e = d.keys(); e.hasMoreElements();) {
					String key = (String) e.nextElement();
					// getExact keeps the value as written, so two names for one font reference
					// give equal PageFonts.
					v.add(new PageFont(key, d.getExact(key)));
				}
			}
		} catch (PDFException e) {
			// an unreadable Font entry names no fonts
		}
		return v;
	}

	/**
	 * The same fonts as entries.
	 */
	public Vector getFontEntries(ResourceListProvider cache) {
		// Each element is a PageFont, and so a FontEntry.
		return getFonts(cache);
	}
}
