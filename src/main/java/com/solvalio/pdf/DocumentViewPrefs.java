package com.solvalio.pdf;

/**
 * The viewer preferences a document asks for (its ViewerPreferences dictionary), loaded when the
 * document is opened.
 */
public interface DocumentViewPrefs {
}
