/*
 * Maps the trigger keys of an additional-actions dictionary to the Vectors of actions they run;
 * each getter reads one key through a shared lookup, and any put marks the table as modified until
 * setModified resets it.
 */
package com.solvalio.viewer.actions;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The additional actions (AA) of an annotation, form field or page: for each
 * trigger key, the Vector of actions it runs.
 */
public class TriggerActions extends Hashtable {
	public static final String ENTER = "E"; //$NON-NLS-1$

	public static final String EXIT = "X"; //$NON-NLS-1$

	public static final String DOWN = "D"; //$NON-NLS-1$

	public static final String UP = "U"; //$NON-NLS-1$

	public static final String FOCUS = "Fo"; //$NON-NLS-1$

	public static final String BLUR = "Bl"; //$NON-NLS-1$

	/**
	 * These aliases hold the same strings as the plain constants, so both names reach one entry.
	 */
	public static final String MOUSE_ENTER = ENTER;

	public static final String MOUSE_EXIT = EXIT;

	public static final String MOUSE_DOWN = DOWN;

	public static final String MOUSE_UP = UP;

	public static final String ON_FOCUS = FOCUS;

	public static final String ON_BLUR = BLUR;

	public static final String PAGE_OPEN = "PO"; //$NON-NLS-1$

	public static final String PAGE_CLOSE = "PC"; //$NON-NLS-1$

	public static final String PAGE_VISIBLE = "PV"; //$NON-NLS-1$

	public static final String PAGE_INVISIBLE = "PI"; //$NON-NLS-1$

	public static final String KEYSTROKE = "K"; //$NON-NLS-1$

	public static final String FORMAT = "F"; //$NON-NLS-1$

	public static final String VALIDATE = "V"; //$NON-NLS-1$

	public static final String CALCULATE = "C"; //$NON-NLS-1$

	/**
	 * The open (O) and close (C) keys of a page's AA dictionary.
	 */
	public static final String OPEN = "O"; //$NON-NLS-1$

	/**
	 * CLOSE and CALCULATE are both "C", so getCloseActions and getCalculateActions read the same
	 * entry.
	 */
	public static final String CLOSE = "C"; //$NON-NLS-1$

	/**
	 * Set by every put, including a put of the value already stored; callers clear it with
	 * setModified(false).
	 */
	private boolean modified = false;

	/**
	 * Synchronized like Hashtable's own put; remove and clear are not overridden and leave the
	 * flag unchanged.
	 */
	public synchronized Object put(Object key, Object value) {
		modified = true;
		return super.put(key, value);
	}

	public boolean isModified() {
		return modified;
	}

	public void setModified(boolean modified) {
		this.modified = modified;
	}

	/**
	 * Returns null when the key has no entry, and the cast fails if a non-Vector value was put
	 * under it.
	 */
	private Vector actions(String key) {
		return (Vector) get(key);
	}

	public Vector getEnterActions() {
		return actions(ENTER);
	}

	public Vector getExitActions() {
		return actions(EXIT);
	}

	public Vector getDownActions() {
		return actions(DOWN);
	}

	/**
	 * The mouse-down and press getters read the same DOWN entry as getDownActions.
	 */
	public Vector getMouseDownActions() {
		return actions(DOWN);
	}

	public Vector getPressActions() {
		return actions(DOWN);
	}

	public Vector getUpActions() {
		return actions(UP);
	}

	public Vector getMouseUpActions() {
		return actions(UP);
	}

	public Vector getReleaseActions() {
		return actions(UP);
	}

	public Vector getFocusActions() {
		return actions(FOCUS);
	}

	public Vector getBlurActions() {
		return actions(BLUR);
	}

	public Vector getKeystrokeActions() {
		return actions(KEYSTROKE);
	}

	public Vector getFormatActions() {
		return actions(FORMAT);
	}

	public Vector getValidateActions() {
		return actions(VALIDATE);
	}

	public Vector getCalculateActions() {
		return actions(CALCULATE);
	}

	public Vector getOpenActions() {
		return actions(OPEN);
	}

	public Vector getCloseActions() {
		return actions(CLOSE);
	}
}
