package com.solvalio.pdf.annot;

/**
 * A text widget with a maximum length.
 */
public interface CharLimitPeer {
}
