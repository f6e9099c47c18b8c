package com.solvalio.pdf.stream;

import java.util.Hashtable;

/**
 * Parsed font programs by the reference of their font file stream.
 */
public class FontFileCache {
	private Hashtable programs = new Hashtable();

	public Object get(Object key) {
		return key == null ? null : programs.get(key);
	}

	public void put(Object key, Object program) {
		if (key != null && program != null) {
			programs.put(key, program);
		}
	}
}
