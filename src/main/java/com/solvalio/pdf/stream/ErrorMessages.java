package com.solvalio.pdf.stream;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The library's one message bundle (com/solvalio/pdf/stream/messages.properties). A key that is
 * missing comes back as !key!.
 */
public class ErrorMessages {
	public static final ErrorMessages BUNDLE = new ErrorMessages("com.solvalio.pdf.stream.messages");
	public static final ErrorMessages bundle = BUNDLE;
	public static final ErrorMessages instance = BUNDLE;

	private ResourceBundle resources;

	private ErrorMessages(String name) {
		try {
			resources = ResourceBundle.getBundle(name);
		} catch (MissingResourceException e) {
			resources = null;
		}
	}

	public String getString(String key) {
		try {
			return resources.getString(key);
		} catch (RuntimeException e) {
			return '!' + key + '!';
		}
	}

	public String get(String key) {
		return getString(key);
	}

	public String getMessage(String key) {
		return getString(key);
	}

	/**
	 * Static access to the same bundle, for the files that import Messages.
	 */
	public static class Messages {
		public static final ErrorMessages BUNDLE = ErrorMessages.BUNDLE;
		public static final ErrorMessages bundle = BUNDLE;
		public static final ErrorMessages INSTANCE = BUNDLE;
		public static final ErrorMessages DEFAULT = BUNDLE;

		public static String getString(String key) {
			return BUNDLE.getString(key);
		}

		public static String get(String key) {
			return BUNDLE.getString(key);
		}

		public static String getMessage(String key) {
			return BUNDLE.getString(key);
		}
	}
}
