package com.solvalio.viewer.history.entries;

import com.solvalio.viewer.history.NavigationHistory;

import java.util.Vector;

/**
 * The viewer's navigation history: a list of entries and the index of the
 * current one. Adding an entry drops the entries after the current one.
 */
public class ViewHistory implements NavigationHistory {
	/**
	 * Entries kept at most; the oldest are dropped first.
	 */
	private static final int MAX_ENTRIES = 100;

	private Vector entries = new Vector();

	/**
	 * -1 when empty, otherwise from 0 to size - 1.
	 */
	private int current = -1;

	/**
	 * Set by markUpdated and cleared by add, back and forward.
	 */
	private boolean updated = false;

	/**
	 * Adds an entry after the current one and makes it current.
	 *
	 * @return false if the entry equals the current one and was not added
	 */
	public boolean add(HistoryEntry entry) {
		HistoryEntry cur = getCurrent();
		// The classes must match too, so a ScrollEntry never equals a HistoryEntry. Zooms are
		// compared exactly.
		if (cur != null && !updated && cur.getClass() == entry.getClass()
				&& cur.getPageIndex() == entry.getPageIndex() && cur.getTop() == entry.getTop()
				&& cur.getLeft() == entry.getLeft() && cur.getZoom() == entry.getZoom()
				&& cur.getFitType() == entry.getFitType()) {
			return false;
		}
		// Adding after stepping back drops the forward entries.
		trimForward();
		entries.add(entry);
		// The 101st add removes the oldest entry; current still ends at the last index.
		if (entries.size() > MAX_ENTRIES) {
			entries.remove(0);
		}
		current = entries.size() - 1;
		updated = false;
		return true;
	}

	/**
	 * @return the current entry, or null if the history is empty
	 */
	public HistoryEntry getCurrent() {
		if (current >= 0 && current < entries.size()) {
			return (HistoryEntry) entries.get(current);
		}
		return null;
	}

	/**
	 * Records that the current entry was changed in place.
	 */
	public void markUpdated() {
		updated = true;
	}

	/**
	 * Drops the entries after the current one.
	 */
	public void trimForward() {
		// With current at -1 this empties the list.
		while (entries.size() > current + 1) {
			entries.remove(entries.size() - 1);
		}
	}

	/**
	 * Removes the current entry; the one before it becomes current.
	 */
	public void removeCurrent() {
		if (current >= 0 && current < entries.size()) {
			entries.remove(current);
			current--;
			// Removing the first entry leaves current at 0 while others remain; with none left it
			// stays -1.
			if (current < 0 && entries.size() > 0) {
				current = 0;
			}
		}
	}

	/**
	 * Steps back one entry.
	 *
	 * @return the new current entry
	 */
	public HistoryEntry back() {
		if (hasPrevious()) {
			current--;
		}
		updated = false;
		return getCurrent();
	}

	/**
	 * Steps forward one entry.
	 *
	 * @return the new current entry
	 */
	public HistoryEntry forward() {
		if (hasNext()) {
			current++;
		}
		updated = false;
		return getCurrent();
	}

	public boolean hasPrevious() {
		// Returns false at index 0 and when the list is empty (-1).
		return current > 0;
	}

	public boolean hasNext() {
		return current >= 0 && current < entries.size() - 1;
	}

	/**
	 * @return the entries, oldest first
	 */
	public Vector getEntries() {
		return entries;
	}

	/**
	 * @return the index of the current entry, -1 when empty
	 */
	public int getCurrentIndex() {
		return current;
	}
}
