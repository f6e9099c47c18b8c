package com.solvalio.pdf.annot;

/**
 * A widget that draws its own appearance.
 */
public interface Renderable {
}
