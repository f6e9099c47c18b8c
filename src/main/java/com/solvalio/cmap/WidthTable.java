/*
 * Maps character codes to widths in thousandths of a unit, scaled by size. For example, width 500
 * at size 12 gives 6.0, and codes with no entry use the default.
 */
package com.solvalio.cmap;

import java.util.Hashtable;

/**
 * This class contains a mapping of character codes to
 * widths.
 *
 */
public class WidthTable { 
	private Hashtable widths = new Hashtable();
	private float defaultValue;
	
	public WidthTable(int dflt) {
		defaultValue = dflt;
	}
	
	public void put(int code, int value) {
		widths.put(new Integer(code), new Integer(value));
	}
	
	public double getWidth(int code, float size) {
		Integer width = (Integer) widths.get(new Integer(code));
		
		if (width == null) {
			return defaultValue * size / 1000f;
		} else {
			return width.intValue() * size / 1000f;
		}
	}
	
}
