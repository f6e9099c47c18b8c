package com.solvalio.pdf.annot;

/**
 * Receives annotation nodes of the outline.
 */
public interface BookmarkSink {
}
