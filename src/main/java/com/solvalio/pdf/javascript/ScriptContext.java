package com.solvalio.pdf.javascript;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Enumeration;
import java.util.Hashtable;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.FunctionObject;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.WrappedException;

import com.solvalio.page.DocumentView;
import com.solvalio.pdf.JavaScriptSettings;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annotation.FormElement;
import com.solvalio.pdf.forms.PdfFormField;
import com.solvalio.viewer.actions.ScriptAction;

/**
 * A document's script engine. The shared scope holds doc, app, util, color and the AF functions
 * of QJavaScript; document-level scripts are run into it. Each action runs as a function whose
 * "this" is doc, in a scope of its own that holds the action's event.
 */
public class ScriptContext {
	private DocumentView document;
	private ScriptableObject scope;
	private Doc doc;
	/**
	 * Maps each PdfFormField to its script Field. Entries are added and never removed while the
	 * context lives.
	 */
	private Hashtable fieldObjects = new Hashtable();

	public ScriptContext(DocumentView document) throws PDFException {
		this.document = document;
		// Every entry into Rhino pairs Context.enter with Context.exit in a finally. A missed exit
		// would leave the context attached to the current thread.
		Context cx = Context.enter();
		try {
			scope = cx.initStandardObjects();
			// Each class must be defined here before cx.newObject can create it by class name.
			ScriptableObject.defineClass(scope, Event.class);
			ScriptableObject.defineClass(scope, Field.class);
			ScriptableObject.defineClass(scope, Doc.class);
			ScriptableObject.defineClass(scope, App.class);
			ScriptableObject.defineClass(scope, Util.class);
			ScriptableObject.defineClass(scope, Color.class);
			ScriptableObject.defineClass(scope, SignatureInfo.class);
			doc = (Doc) cx.newObject(scope, "Doc"); //$NON-NLS-1$
			// Set before any script can reach doc, because Doc's methods use the context
			// unguarded.
			doc.setContext(this);
			// READONLY means a script assigning to doc, app, util or color leaves the global
			// unchanged.
			scope.defineProperty("doc", doc, ScriptableObject.READONLY); //$NON-NLS-1$
			scope.defineProperty("app", cx.newObject(scope, "App"), ScriptableObject.READONLY); //$NON-NLS-1$ //$NON-NLS-2$
			scope.defineProperty("util", cx.newObject(scope, "Util"), ScriptableObject.READONLY); //$NON-NLS-1$ //$NON-NLS-2$
			Scriptable color = cx.newObject(scope, "Color"); //$NON-NLS-1$
			String[] names = { "transparent", "black", "white", "gray", "red" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			Object[][] values = { Color.transparent, Color.black, Color.white, Color.gray, Color.red };
			for (int i = 0; i < names.length; i++) {
				color.put(names[i], color, cx.newArray(scope, values[i]));
			}
			scope.defineProperty("color", color, ScriptableObject.READONLY); //$NON-NLS-1$
			// the constants field scripts name: display.hidden, style.ch, border.s
			Class[] constants = { Field.Display.class, Field.Style.class, Field.Border.class };
			for (int i = 0; i < constants.length; i++) {
				ScriptableObject.defineClass(scope, constants[i]);
				String name = constants[i].getSimpleName();
				// The global name is the lower-cased simple class name: Display gives display.
				scope.defineProperty(name.toLowerCase(), cx.newObject(scope, "Field." + name), ScriptableObject.READONLY); //$NON-NLS-1$
			}
			registerFunctions(QJavaScript.class);
		} catch (Exception e) {
			// Any setup failure becomes a PDFException, and the engine is not usable.
			throw new PDFException("JavaScript could not be started: " + e.getMessage()); //$NON-NLS-1$
		} finally {
			Context.exit();
		}
	}

	/**
	 * Defines each public static AF method of the class as a global function of that name: those
	 * with the (Context, Scriptable, Object[], Function) signature and the helpers (AFMakeNumber,
	 * AFMergeChange, ...) whose parameters a script can pass.
	 */
	private void registerFunctions(Class c) {
		Method[] methods = c.getMethods();
		for (int i = 0; i < methods.length; i++) {
			String name = methods[i].getName();
			// Only static methods whose names start with "AF"; getMethods lists public ones only,
			// inherited ones included.
			if (Modifier.isStatic(methods[i].getModifiers()) && name.startsWith("AF")) { //$NON-NLS-1$
				try {
					// DONTENUM keeps the AF functions out of for-in loops over the global scope.
					scope.defineProperty(name, new FunctionObject(name, methods[i], scope), ScriptableObject.DONTENUM);
				} catch (RhinoException e) {
					// a parameter type scripts have no value for
				}
			}
		}
	}

	public DocumentView getDocument() {
		return document;
	}

	/**
	 * The script Field for a form field, made once and kept.
	 */
	public Field getField(PdfFormField field) {
		if (field == null) {
			return null;
		}
		// Keyed by the form field, so repeated lookups give the same script object, along with any
		// properties a script has added to it.
		Field f = (Field) fieldObjects.get(field);
		if (f == null) {
			f = (Field) newObject("Field", field); //$NON-NLS-1$
			fieldObjects.put(field, f);
		}
		return f;
	}

	public Field getFieldObject(PdfFormField field) {
		return getField(field);
	}

	/**
	 * A script Field for one widget of a field.
	 */
	public Field getWidgetObject(FormElement widget) {
		// Not cached: every call makes a new Field object.
		return (Field) newObject("Field", widget); //$NON-NLS-1$
	}

	private Scriptable newObject(String className, Object arg) {
		Context cx = Context.enter();
		try {
			return cx.newObject(scope, className, new Object[] { arg });
		} finally {
			Context.exit();
		}
	}

	/**
	 * A scope for one run: its own variables, and the shared scope behind them.
	 */
	public Scriptable createScope(Hashtable variables) {
		Context cx = Context.enter();
		try {
			Scriptable s = cx.newObject(scope);
			// Names not found in the run's own variables fall through to the shared scope by way
			// of the prototype.
			s.setPrototype(scope);
			// With no parent, this object is the run's top level, so names a script assigns
			// without var land here and not in the shared scope.
			s.setParentScope(null);
			for (Enumeration e = variables.keys(); e.hasMoreElements();) {
				Object key = e.nextElement();
				s.put(key.toString(), s, variables.get(key));
			}
			return s;
		} finally {
			Context.exit();
		}
	}

	/**
	 * Runs a document-level script in the shared scope, so that the functions it defines can be
	 * called by every later script.
	 */
	public void registerScript(ScriptAction action) throws PDFException {
		Context cx = Context.enter();
		try {
			// Runs at top level in the shared scope, so its functions and vars become globals seen
			// by every later run.
			cx.evaluateString(scope, action.getScript(), "document", 1, null); //$NON-NLS-1$
		} catch (RhinoException e) {
			throw new PDFException(e.getMessage());
		} finally {
			Context.exit();
		}
	}

	public void execute(ScriptAction action) throws PDFException {
		execute(action, createScope(new Hashtable()), "action"); //$NON-NLS-1$
	}

	/**
	 * Runs the action's script in the scope, with doc as "this".
	 */
	public void execute(ScriptAction action, Scriptable runScope, String name) throws PDFException {
		String script = action.getScript();
		if (script == null) {
			return;
		}
		Context cx = Context.enter();
		try {
			// Wrapping the script in a function lets a bare return end it and keeps its var
			// declarations local to the run. The newline ends a trailing // comment before the
			// closing brace.
			Function f = cx.compileFunction(runScope, "function(){" + script + "\n}", name, 1, null); //$NON-NLS-1$ //$NON-NLS-2$
			f.call(cx, runScope, doc, new Object[0]);
		} catch (WrappedException e) {
			// Java exceptions thrown by host methods, such as JSAlertException, arrive wrapped,
			// and the message of the Java exception is the one reported.
			throw new PDFException(e.getWrappedException().getMessage());
		} catch (RhinoException e) {
			throw new PDFException(e.getMessage());
		} finally {
			Context.exit();
		}
	}

	private Event newEvent(String name, String type, Object target, String targetName) {
		Event evt = (Event) newObject("Event", null); //$NON-NLS-1$
		evt.jsSet_name(name);
		evt.jsSet_type(type);
		evt.jsSet_target(target);
		evt.jsSet_targetName(targetName);
		// Every event takes silenceErrors from the settings at the moment it is created.
		evt.jsSet_silenceErrors(Boolean.valueOf(JavaScriptSettings.isSilenceErrors()));
		return evt;
	}

	private Event run(ScriptAction action, Event evt) throws PDFException {
		Hashtable vars = new Hashtable();
		vars.put("event", evt); //$NON-NLS-1$
		// The source name shown in script errors, e.g. "Field/Keystroke".
		execute(action, createScope(vars), evt.jsGet_type() + "/" + evt.jsGet_name()); //$NON-NLS-1$
		return evt;
	}

	/**
	 * Runs a calculate script; the event's value stays null unless the script sets it.
	 */
	public Event runAction(ScriptAction action, Field target, Field source, String targetName) throws PDFException {
		Event evt = newEvent("Calculate", "Field", target, targetName); //$NON-NLS-1$ //$NON-NLS-2$
		evt.jsSet_source(source);
		return run(action, evt);
	}

	/**
	 * Runs a format script on value (the field's value when value is null).
	 */
	public Event runAction(ScriptAction action, Field target, Integer commitKey, Object fieldValue, Boolean willCommit, String value) throws PDFException {
		Event evt = newEvent("Format", "Field", target, null); //$NON-NLS-1$ //$NON-NLS-2$
		evt.jsSet_commitKey(commitKey);
		evt.jsSet_willCommit(willCommit);
		evt.jsSet_value(value != null ? value : fieldValue);
		return run(action, evt);
	}

	public Event runKeystrokeAction(ScriptAction action, Field target, Integer commitKey, String change, String changeEx,
			Boolean fieldFull, Boolean keyDown, Boolean modifier, Integer selStart, Integer selEnd, String targetName,
			String value, Boolean willCommit) throws PDFException {
		Event evt = newEvent("Keystroke", "Field", target, targetName); //$NON-NLS-1$ //$NON-NLS-2$
		evt.jsSet_commitKey(commitKey);
		evt.jsSet_change(change);
		evt.jsSet_changeEx(changeEx);
		evt.jsSet_fieldFull(fieldFull);
		evt.jsSet_keyDown(keyDown);
		evt.jsSet_modifier(modifier);
		evt.jsSet_selStart(selStart);
		evt.jsSet_selEnd(selEnd);
		evt.jsSet_value(value);
		evt.jsSet_willCommit(willCommit);
		return run(action, evt);
	}

	public Event runKeystroke(ScriptAction action, Field target, Integer commitKey, String change, String changeEx,
			Boolean fieldFull, Boolean keyDown, Boolean modifier, Integer selStart, Integer selEnd, String targetName,
			String value, Boolean willCommit) throws PDFException {
		// Same as runKeystrokeAction.
		return runKeystrokeAction(action, target, commitKey, change, changeEx, fieldFull, keyDown, modifier, selStart,
				selEnd, targetName, value, willCommit);
	}

	public Event runValidateAction(ScriptAction action, Field target, String change, String changeEx, Boolean keyDown,
			Boolean modifier, Boolean shift, String targetName, String value) throws PDFException {
		Event evt = newEvent("Validate", "Field", target, targetName); //$NON-NLS-1$ //$NON-NLS-2$
		evt.jsSet_change(change);
		evt.jsSet_changeEx(changeEx);
		evt.jsSet_keyDown(keyDown);
		evt.jsSet_modifier(modifier);
		evt.jsSet_shift(shift);
		evt.jsSet_value(value);
		return run(action, evt);
	}

	private Event runFieldEvent(String name, ScriptAction action, Field target, Boolean modifier, Boolean shift, String targetName) throws PDFException {
		Event evt = newEvent(name, "Field", target, targetName); //$NON-NLS-1$
		evt.jsSet_modifier(modifier);
		evt.jsSet_shift(shift);
		return run(action, evt);
	}

	public Event runOnFocus(ScriptAction action, Field target, Boolean modifier, Boolean shift, String targetName) throws PDFException {
		return runFieldEvent("Focus", action, target, modifier, shift, targetName); //$NON-NLS-1$
	}

	public Event runOnBlur(ScriptAction action, Field target, Boolean modifier, Boolean shift, String targetName) throws PDFException {
		return runFieldEvent("Blur", action, target, modifier, shift, targetName); //$NON-NLS-1$
	}

	public Event runMouseDown(ScriptAction action, Field target, Boolean modifier, Boolean shift, String targetName) throws PDFException {
		return runFieldEvent("Mouse Down", action, target, modifier, shift, targetName); //$NON-NLS-1$
	}

	public Event runMouseUp(ScriptAction action, Field target, Boolean modifier, Boolean shift, String targetName) throws PDFException {
		return runFieldEvent("Mouse Up", action, target, modifier, shift, targetName); //$NON-NLS-1$
	}

	public Event runMouseEnter(ScriptAction action, Field target, Boolean modifier, Boolean shift, String targetName) throws PDFException {
		return runFieldEvent("Mouse Enter", action, target, modifier, shift, targetName); //$NON-NLS-1$
	}

	public Event runMouseExit(ScriptAction action, Field target, Boolean modifier, Boolean shift, String targetName) throws PDFException {
		return runFieldEvent("Mouse Exit", action, target, modifier, shift, targetName); //$NON-NLS-1$
	}

	public Event runOpenAction(ScriptAction action) throws PDFException {
		// Page events target doc and have no target name.
		return run(action, newEvent("Open", "Page", doc, null)); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public Event runCloseAction(ScriptAction action) throws PDFException {
		return run(action, newEvent("Close", "Page", doc, null)); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
