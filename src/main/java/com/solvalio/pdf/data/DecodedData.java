package com.solvalio.pdf.data;

/**
 * The decoded samples of an image, as the image types give them out.
 */
public class DecodedData {
}
