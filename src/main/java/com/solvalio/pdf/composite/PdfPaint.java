package com.solvalio.pdf.composite;

import java.awt.Paint;

/**
 * A paint the composite operation keeps for the shapes it composites.
 */
public interface PdfPaint extends Paint {
}
