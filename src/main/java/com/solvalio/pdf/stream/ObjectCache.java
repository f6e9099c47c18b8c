package com.solvalio.pdf.stream;

import java.util.Hashtable;

/**
 * Keeps objects made from PDF objects (colour spaces, images, fonts), keyed by the PDF object.
 * Names are keys by value, other objects by their own equality.
 */
public class ObjectCache {
	private Hashtable cache = new Hashtable();

	public Object get(Object key) {
		// Hashtable rejects null keys and values, so nulls are never stored; a null from get
		// always means not cached.
		return key == null ? null : cache.get(key);
	}

	public void put(Object key, Object value) {
		if (key != null && value != null)
			cache.put(key, value);
	}

	public void remove(Object key) {
		if (key != null)
			cache.remove(key);
	}
}
