package com.solvalio.pdf.javascript;

import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;

import javax.swing.JOptionPane;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import com.solvalio.logging.Log;
import com.solvalio.pdf.JavaScriptSettings;

/**
 * The script "app" object: alert and beep. An alert is a dialog when the settings allow popups and
 * there is a display; else it goes to the log.
 */
public class App extends ScriptableObject {

	/**
	 * Thrown when an alert can't be shown.
	 */
	public static class JSAlertException extends Exception {
		public JSAlertException(String message, Throwable cause) {
			super(message, cause);
		}
	}

	public App() {
	}

	@Override
	public String getClassName() {
		return "App"; //$NON-NLS-1$
	}

	/**
	 * app.alert(cMsg[, nIcon, nType, cTitle]). Returns 1 (OK).
	 */
	public static Object jsFunction_alert(Context cx, Scriptable thisObj, Object[] args, Function funObj) throws JSAlertException {
		String msg = args.length > 0 && args[0] != null ? QJSUtil.toString(args[0]) : ""; //$NON-NLS-1$
		String title = args.length > 3 && args[3] != null ? QJSUtil.toString(args[3]) : "JavaScript"; //$NON-NLS-1$
		// Headless or with popups off, the alert is only logged and still returns 1.
		if (GraphicsEnvironment.isHeadless() || !JavaScriptSettings.isAllowPopups()) {
			Log.log(title + ": " + msg); //$NON-NLS-1$
		} else {
			try {
				JOptionPane.showMessageDialog(null, msg, title, JOptionPane.WARNING_MESSAGE);
			} catch (RuntimeException e) {
				// A dialog failure reaches the script as a JSAlertException that carries the
				// alert's message.
				throw new JSAlertException(msg, e);
			}
		}
		return Integer.valueOf(1);
	}

	public static Object jsFunction_beep(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		// With no display there is no beep, and no error either.
		if (!GraphicsEnvironment.isHeadless()) {
			Toolkit.getDefaultToolkit().beep();
		}
		return null;
	}
}
