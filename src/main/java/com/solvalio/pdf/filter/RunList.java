/*
 * A fixed-capacity list of ints. nextGreaterThan scans in insertion order and returns the first
 * value above offset, or capacity when there is none.
 */
package com.solvalio.pdf.filter;

public class RunList {
	public int capacity;
	public int size;
	public int[] values;

	public RunList(int length) {
		this.values = new int[length + 1];
		this.size = 0;
		this.capacity = length;
	}

	public void add(int length) {
		values[size++] = length;
	}

	public void clear() {
		size = 0;
	}

	public int nextGreaterThan(int offset) {
		for (int i = 0; i < size; i++) {
			if (values[i] > offset) {
				return values[i];
			}
		}
		return capacity;
	}
}
