package com.solvalio.pdf.annotation;

/**
 * What a vertex drag handle moves.
 */
public interface DragTarget {
}
