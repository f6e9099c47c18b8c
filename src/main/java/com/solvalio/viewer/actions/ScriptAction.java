/*
 * Carries a JavaScript action's source text, stored as given, for the viewer to run.
 */
package com.solvalio.viewer.actions;

/**
 * A JavaScript action.
 */
public class ScriptAction implements AnnotationItem {
	private String script;

	public ScriptAction(String script) {
		this.script = script;
	}

	public String getScript() {
		return script;
	}
}
