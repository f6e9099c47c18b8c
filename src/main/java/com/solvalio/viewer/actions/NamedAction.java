package com.solvalio.viewer.actions;

/**
 * A named action: FirstPage, PrevPage, NextPage, LastPage, Print or Open.
 */
public class NamedAction implements AnnotationItem {
	private String name;

	/**
	 * The name is stored as given and is not checked against the list.
	 */
	public NamedAction(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
