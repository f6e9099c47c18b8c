package com.solvalio.pdf.content;

/**
 * A fill or stroke colour of the graphics state: a device colour or a pattern.
 */
public interface PaintColor extends Painter {
}
