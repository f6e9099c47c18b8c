/*
 * Holds the state of one script event as Rhino properties. Each jsGet_/jsSet_ pair becomes a
 * script property of that name, so a running script and the Java code that built the event read
 * and write the same fields. Java code fills the fields before a run and can read them back once
 * the script has returned.
 */
package com.solvalio.pdf.javascript;

import org.mozilla.javascript.ScriptableObject;

/**
 * The script "event" object: the trigger that runs (name and type), its target field, the value it
 * works on and, for keystrokes, the change and the selection it replaces. A script sets rc to false
 * to refuse the value.
 */
public class Event extends ScriptableObject {
	private String name;
	private String type;
	private String targetName;
	/**
	 * Starts empty rather than null, and jsSet_change keeps it that way, so a script that appends
	 * to change never meets null.
	 */
	private String change = ""; //$NON-NLS-1$
	private String changeEx = ""; //$NON-NLS-1$
	private Object value;
	private Object target;
	private Object source;
	/**
	 * Starts true, so an event accepts its value unless a script sets rc to false.
	 */
	private boolean rc = true;
	/**
	 * These flags start false and their setters also turn a null argument into false.
	 */
	private boolean willCommit;
	private boolean silenceErrors;
	private boolean modifier;
	private boolean shift;
	private boolean keyDown;
	private boolean fieldFull;
	/**
	 * Starts at 0, but the setter stores whatever Integer it is given, null included.
	 */
	private Integer commitKey = Integer.valueOf(0);
	/**
	 * The selection bounds stay null until a caller sets them.
	 */
	private Integer selStart;
	private Integer selEnd;

	public Event() {
	}

	@Override
	public String getClassName() {
		return "Event"; //$NON-NLS-1$
	}

	public String jsGet_name() {
		return name;
	}

	public void jsSet_name(String name) {
		this.name = name;
	}

	public String jsGet_type() {
		return type;
	}

	public void jsSet_type(String type) {
		this.type = type;
	}

	public String jsGet_targetName() {
		return targetName;
	}

	public void jsSet_targetName(String targetName) {
		this.targetName = targetName;
	}

	public String jsGet_change() {
		return change;
	}

	public void jsSet_change(String change) {
		// A null change is stored as "", so jsGet_change never returns null.
		this.change = change == null ? "" : change; //$NON-NLS-1$
	}

	public String jsGet_changeEx() {
		return changeEx;
	}

	public void jsSet_changeEx(String changeEx) {
		this.changeEx = changeEx;
	}

	public Object jsGet_value() {
		return value;
	}

	/**
	 * Script strings may arrive as Rhino's CharSequence values; they are kept as String.
	 */
	public void jsSet_value(Object value) {
		this.value = value instanceof CharSequence ? value.toString() : value;
	}

	public Object jsGet_target() {
		return target;
	}

	public void jsSet_target(Object target) {
		this.target = target;
	}

	public Object jsGet_source() {
		return source;
	}

	public void jsSet_source(Object source) {
		this.source = source;
	}

	public Boolean jsGet_rc() {
		return Boolean.valueOf(rc);
	}

	public void jsSet_rc(Boolean rc) {
		// A null argument keeps rc true, so only an explicit false refuses the value; the flag
		// setters below read null as false instead.
		this.rc = rc == null || rc.booleanValue();
	}

	public boolean jsGet_willCommit() {
		return willCommit;
	}

	public void jsSet_willCommit(Boolean willCommit) {
		this.willCommit = willCommit != null && willCommit.booleanValue();
	}

	public boolean jsGet_silenceErrors() {
		return silenceErrors;
	}

	public void jsSet_silenceErrors(Boolean silenceErrors) {
		this.silenceErrors = silenceErrors != null && silenceErrors.booleanValue();
	}

	public boolean jsGet_modifier() {
		return modifier;
	}

	public void jsSet_modifier(Boolean modifier) {
		this.modifier = modifier != null && modifier.booleanValue();
	}

	public boolean jsGet_shift() {
		return shift;
	}

	public void jsSet_shift(Boolean shift) {
		this.shift = shift != null && shift.booleanValue();
	}

	public boolean jsGet_keyDown() {
		return keyDown;
	}

	public void jsSet_keyDown(Boolean keyDown) {
		this.keyDown = keyDown != null && keyDown.booleanValue();
	}

	public boolean jsGet_fieldFull() {
		return fieldFull;
	}

	public void jsSet_fieldFull(Boolean fieldFull) {
		this.fieldFull = fieldFull != null && fieldFull.booleanValue();
	}

	public Integer jsGet_commitKey() {
		return commitKey;
	}

	public void jsSet_commitKey(Integer commitKey) {
		// Unlike the boolean setters, the Integer setters here store null as given.
		this.commitKey = commitKey;
	}

	public Integer jsGet_selStart() {
		return selStart;
	}

	public void jsSet_selStart(Integer selStart) {
		this.selStart = selStart;
	}

	public Integer jsGet_selEnd() {
		return selEnd;
	}

	public void jsSet_selEnd(Integer selEnd) {
		this.selEnd = selEnd;
	}
}
