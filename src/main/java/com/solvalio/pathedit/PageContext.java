package com.solvalio.pathedit;

/**
 * Listens for changes to elements.
 */
public interface PageContext {
	/**
	 * An element changed the content stream.
	 * 
	 * @param me
	 */
	public void changed( PathElement me, boolean commit );
}
