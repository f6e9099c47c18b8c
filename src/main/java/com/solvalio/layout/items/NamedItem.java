package com.solvalio.layout.items;

/**
 * An item a page's content refers to by a resource name.
 */
public interface NamedItem {
	/**
	 * The resource name under which page content refers to this item.
	 */
	public String getName();
}
