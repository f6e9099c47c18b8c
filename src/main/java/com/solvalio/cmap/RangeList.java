/*
 * Holds CidRange entries and finds the one that contains a code by binary search.
 */
package com.solvalio.cmap;

import java.util.Collections;
import java.util.Vector;

public class RangeList {

	Vector commands = new Vector();

	public void add(CidRange r) {
		commands.add(r);
	}
	
	public void sort() {
		Collections.sort(commands);
	}

	// Binary search for the range containing the given code
	public CidRange find(int i) {

		int mid;
		CidRange r;

		int lo = 0;
		int hi = commands.size() - 1;

		while (lo <= hi) {

			mid = (lo + hi) / 2;
			r = (CidRange) commands.get(mid);

			if (r.compareCode(i) < 0) {
				lo = mid + 1;
			} else if (r.compareCode(i) > 0) {
				hi = mid - 1;
			} else {
				return r;
			}
		}

		return null;
	}

}
