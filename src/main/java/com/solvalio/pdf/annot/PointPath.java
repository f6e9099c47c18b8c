package com.solvalio.pdf.annot;

/**
 * A list of points that tracks changes.
 */
public interface PointPath {
}
