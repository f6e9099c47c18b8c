package com.solvalio.pdf.annotation;

/**
 * The vertices of a polygon or polyline annotation.
 */
public interface VertexCollection {
}
