package com.solvalio.fonts.cmap;

import com.solvalio.cmap.CMap;
import com.solvalio.pdf.PDFException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Predefined CMaps and CID-to-Unicode maps, read once from /cmaps/.
 */
public class CMapLoader {
	private static final Hashtable cmaps = new Hashtable();

	/** A predefined CMap by name (Identity-H, Identity-V, ...). */
	public static CMap load(String name) throws IOException, PDFException {
		// The whole lookup holds the lock, so a CMap is built once per name and kept for the life
		// of the class.
		synchronized (cmaps) {
			CMap cmap = (CMap) cmaps.get(name);
			if (cmap == null) {
				// Fails before construction for an unknown name, and nothing is cached for it.
				if (CMapLoader.class.getResource("/cmaps/" + name) == null) {
					throw new IOException("No CMap named " + name);
				}
				cmap = new CMap(name);
				cmaps.put(name, cmap);
			}
			return cmap;
		}
	}

	/**
	 * The CID to Unicode map of a character collection (/cmaps/Registry-Ordering-UCS2), or null
	 * when none is shipped.
	 */
	public static ToUnicodeMap loadCIDToUnicode(String registry, String ordering) throws IOException {
		// Not cached: every call reads the resource again. A null result means no map is shipped,
		// not an error.
		InputStream in = CMapLoader.class.getResourceAsStream("/cmaps/" + registry + "-" + ordering + "-UCS2");
		if (in == null) {
			return null;
		}
		return new ToUnicodeMap(in);
	}
}
