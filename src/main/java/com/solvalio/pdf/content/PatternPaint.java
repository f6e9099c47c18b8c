package com.solvalio.pdf.content;

/**
 * A pattern colour (tiling pattern or shading) that fills areas itself.
 */
public interface PatternPaint extends PaintColor {
}
