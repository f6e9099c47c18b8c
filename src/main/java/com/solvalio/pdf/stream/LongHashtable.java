package com.solvalio.pdf.stream;

import java.util.HashMap;

/**
 * A table keyed by long values.
 */
public class LongHashtable {
	/**
	 * Keys are boxed to Long, so equal long values find the same entry whichever Long object was
	 * used to store it.
	 */
	private HashMap map = new HashMap();

	public Object get(long key) {
		return map.get(Long.valueOf(key));
	}

	public void put(long key, Object value) {
		map.put(Long.valueOf(key), value);
	}
}
