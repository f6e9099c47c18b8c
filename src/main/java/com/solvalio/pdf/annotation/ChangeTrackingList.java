/*
 * An ArrayList that records in a flag whenever one of its overridden mutators changes it. The
 * constructors can preset the flag, and setModified lets callers clear it once changes are
 * handled. Positional add, addAll and set always mark; clear marks only when the list is
 * non-empty; remove(Object), removeAll and retainAll mark only when they changed something.
 */
package com.solvalio.pdf.annotation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * This list sets a flag whenever a modification is performed
 * 
 */
public class ChangeTrackingList extends ArrayList {
	private boolean modified = false;

	public ChangeTrackingList(List vt) {
		// Copying an existing list does not count as a change, so the flag starts false.
		super(vt);
	}

	public ChangeTrackingList(List vt, boolean modif) {
		super(vt);
		modified = modif;
	}

	public ChangeTrackingList(boolean modif) {
		super();
		modified = modif;
	}

	public boolean isModified() {
		return modified;
	}

	public void setModified(boolean modif) {
		modified = modif;
	}

	@Override
	public void add(int paramInt, Object paramObject) {
		// The flag is set before the insert, so it stays true even if super.add throws for a bad
		// index.
		modified = true;
		super.add(paramInt, paramObject);
	}

	@Override
	public boolean add(Object e) {
		modified = true;
		return super.add(e);
	}

	@Override
	public boolean addAll(Collection c) {
		// Marks even when the collection is empty and nothing is added.
		modified = true;
		return super.addAll(c);
	}

	@Override
	public boolean addAll(int index, Collection c) {
		modified = true;
		return super.addAll(index, c);
	}

	@Override
	public void clear() {
		if (size() > 0)
			modified = true;
		super.clear();
	}

	@Override
	public Object remove(int index) {
		modified = true;
		return super.remove(index);
	}

	@Override
	public boolean remove(Object o) {
		boolean paramObject = super.remove(o);
		// OR-assignment keeps an earlier true flag when this call removes nothing.
		modified |= paramObject;
		return paramObject;
	}

	@Override
	public boolean removeAll(Collection c) {
		boolean paramCollection = super.removeAll(c);
		modified |= paramCollection;
		return paramCollection;
	}

	@Override
	public boolean retainAll(Collection c) {
		boolean paramCollection = super.retainAll(c);
		modified |= paramCollection;
		return paramCollection;
	}

	@Override
	public Object set(int index, Object element) {
		modified = true;
		return super.set(index, element);
	}

}
