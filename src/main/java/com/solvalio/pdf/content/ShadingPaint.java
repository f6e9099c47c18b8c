package com.solvalio.pdf.content;

/**
 * A pattern colour computed per pixel from a shading.
 */
public interface ShadingPaint extends PatternPaint {
}
