package com.solvalio.shading.patch;

import java.awt.geom.AffineTransform;
import java.util.Enumeration;

/**
 * Lazily yields triangles for a chain of patches linked through parent, starting at queueCurrent.
 * Each patch is transformed by the given transform before it is subdivided.
 */
public class TriangleEnumeration implements Enumeration {
	private AffineTransform transform;
	private CoonsPatch current;
	private CoonsPatch queueCurrent;
	private Triangle nextItem;

	public TriangleEnumeration (CoonsPatch queueCurrent, AffineTransform transform) {
		this.queueCurrent = queueCurrent;
		this.transform = transform;

		current = null;

		nextItem = null;
	}

	public boolean hasMoreElements () {
		// Keeps working until a triangle list is ready or both the queue and the working chain are
		// used up; only the latter makes this return false.
		while (nextItem == null && (current != null || queueCurrent != null)) {
			if (current == null && queueCurrent != null) {
				try {
					/* Work on a clone, since subdivision changes the patch. */
					current = (CoonsPatch) queueCurrent.clone ();
					// Detaching the clone from the queue stops the upward walk below at this
					// patch.
					current.parent = null;

					/* Transform patch points */
					for (int i = 0; i < 16; i++)
						transform.transform (current.controlPoints[i],
								current.controlPoints[i]);

					queueCurrent = queueCurrent.parent;
				} catch (CloneNotSupportedException e) {
				}
			}

			while (nextItem == null && current != null) {
				CoonsPatch patch1;

				/*
				 * Subdivide only at the start, so that only the left-most side
				 * can be sub-divided.
				 */
				while ((patch1 = current.subdivide (true)) != null)
					current = patch1;

				/*
				 * Detach the patch from its parent.
				 */
				CoonsPatch clonePatch = current;
				current = current.parent;
				clonePatch.parent = null;

				/* Process the right tile */
				while ((patch1 = clonePatch.subdivide (false)) != null)
					clonePatch = patch1;

				/*
				 * Make sure the next time we traverse upward, the right tile is
				 * the child.
				 */
				CoonsPatch currentPatch = clonePatch;
				CoonsPatch parent;
				while ((parent = currentPatch.parent) != null) {
					while ((patch1 = parent.subdivide (false)) != null)
						parent = patch1;
					
					currentPatch.parent = parent;
					currentPatch = parent;
				}
				
				/* Tessellate the chain into triangles */

				for (currentPatch = clonePatch;currentPatch != null; currentPatch = currentPatch.parent) {
					// tessellate prepends this patch's triangles to the list threaded through
					// next.
					nextItem = currentPatch.tessellate (nextItem);
				}

				if (nextItem != null) {
					nextItem = Triangle.reorder (nextItem, nextItem);
				}
			}
		}
		if (nextItem != null)
			return true;
		else
			return false;
	}

	/**
	 * Once the enumeration is exhausted, this returns null rather than throwing
	 * NoSuchElementException.
	 */
	public Object nextElement () {
		if (nextItem == null)
			hasMoreElements ();

		Object oldItem = nextItem;
		if (nextItem != null) {
			nextItem = nextItem.next;
		}

		return oldItem;
	}
}
