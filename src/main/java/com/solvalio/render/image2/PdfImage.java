package com.solvalio.render.image2;

import com.solvalio.image2.ImageDecoder;

/**
 * An image that a page's resources hold: what the image factory creates for each image XObject or
 * inline image.
 */
public abstract class PdfImage extends ImageDecoder {
}
