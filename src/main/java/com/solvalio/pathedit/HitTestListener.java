package com.solvalio.pathedit;

/**
 * Receives the indexes of pages affected by a change.
 */
public interface HitTestListener {
	/**
	 * Source of this event discovered this index is affected by a change.
	 * 
	 * @param index
	 */
	public void visitIndex( int index );
}
