package com.solvalio.pdf.stream;

import java.util.Hashtable;
import java.util.Vector;

/**
 * <code>MultiValueMap</code> allows duplicate keys to be added to the map.
 * If more than one object is added to a particular key which is already present in the map,
 * the values are stored as a <code>Vector</code> and all their values can be retrieved.
 */
public class MultiValueMap {
	
	/**
	 * Map storing the objects
	 */
	private Hashtable map = new Hashtable();
	
	/**
	 * Get the stored objects in the specified key of the map.
	 * If only one object is stored, it object is returned.
	 * If multiple objects are bound to a particular key, 
	 * those objects are stored in a Vector and the vector is returned
	 * @param key The key for which vector to return
	 */
	public Object getValue(String key) {
		return map.get(key);
	}
	
	/**
	 * Add the value to the specified key.
	 * If multiple objects are added to a particular key, 
	 * those objects are stored in a Vector
	 */
	public void addValue(String key, Object val) {
		
		// The stored value cannot tell apart one value that is itself a Vector and several
		// collected values, so a Vector added first will later receive the other values.
		Object mapVal = map.get(key);
		
		if (mapVal == null) {
			map.put(key, val);
		} else if (mapVal instanceof Vector) {
			((Vector)mapVal).add(val);
		} else {
			// The newer value is placed before the earlier one. After the list exists, later
			// values are appended at the end.
			Vector vector = new Vector();
			vector.add(val);
			vector.add(mapVal);
			map.put(key, vector);
		}
	}
}
