package com.solvalio.pdf.annotation;

import com.solvalio.pdf.annotation.PointList;
import com.solvalio.pdf.annotation.VertexCollection;

import java.util.Vector;

/**
 * This is an implementation of a VertexCollection.  It is used to maintain
 * a list of many vertices.
 * 
 *
 */
public class VertexList implements VertexCollection {
	/*
	 * Vector of PointList objects
	 */
	private Vector vertices = new Vector();


	/*
	 * This flag is set when a vertex is added or removed, which the
	 * vertices themselves cannot report.
	 */
	private boolean modified = false;
	
	public VertexList() {
		this.vertices = new Vector();
	}

	public VertexList(Vector verts) {
		// The given vector is copied, so later changes to it do not affect this list.
		this.vertices = new Vector(verts);
	}	

	/**
	 * A convenience method for adding an empty vertex to the list.
	 * 
	 * @return a new, empty vertex, that has been added to the list
	 */
	public PointList appendVertex() {
		PointList n = new PointList();
		vertices.add(n);
		
		// Adding a vertex changes the list, which none of the vertices can report themselves.
		modified = true;
		
		return n;
	}
	
	public void addVertex(PointList vertex) {
		vertices.add(vertex);
		modified = true;
 	}

	public PointList getVertex(int index) {
		return (PointList)vertices.get(index);
	}

	public int getVertexCount() {
		return vertices.size();
	}
	
	/**
	 * Determines whether a vertex has been added or removed, or whether
	 * any of the vertices reports changes.
	 * 
	 * @return true if the list or one of its vertices has changed
	 */
	public boolean hasChanges() {
		// A list-level add or remove wins at once; otherwise each vertex is asked in turn and the
		// first change found ends the search.
		if (modified)
			return true;
		
		for (int i = 0; i < vertices.size(); i++)
			if (((PointList)vertices.get(i)).hasChanges())
					return true;
		
		return false;
	}

	public void removeVertex(int index) {
		vertices.remove(index);

		modified  = true;		
	}

	/**
	 * Resets only the list-level flag; changes reported by the vertices themselves are left as
	 * they are.
	 */
	public void setModified(boolean vertexDirty) {
		modified = vertexDirty;		
	}
	
	
}
