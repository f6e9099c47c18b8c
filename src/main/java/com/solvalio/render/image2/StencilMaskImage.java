package com.solvalio.render.image2;

import com.solvalio.image2.ImageFilter;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfStream;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

/**
 * An image mask (/ImageMask true): one-bit samples that say where the fill colour is painted. With
 * the default /Decode [0 1] a 0 sample paints; painted pixels come out opaque black, the others
 * transparent, for the renderer to colour.
 */
public class StencilMaskImage extends ImageFilter {
	private final boolean inverted;

	public StencilMaskImage(PdfStream stream) throws PDFException {
		super(stream);
		double[] decode = readDecodeRanges((PdfArray) stream.get("Decode"));
		// Only the first Decode value decides. [1 0] inverts the mask, so 1 samples paint instead.
		inverted = decode != null && decode.length > 0 && decode[0] == 1;
	}

	protected BufferedImage getScaledImage(int width, int height) throws PDFException {
		int w = getWidth(), h = getHeight();
		// Samples have one component of one bit, one per pixel at the stored width and height.
		int[] bits = splitComponents(stream.getDecodedBytes(), w, h, 1, 1)[0];
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		int[] px = ((DataBufferInt) img.getRaster().getDataBuffer()).getData();
		for (int i = 0; i < px.length; i++)
			px[i] = (bits[i] == 0) != inverted ? 0xFF000000 : 0;
		return img;
	}

	public BufferedImage getImage() {
		return renderImage(getWidth(), getHeight());
	}
}
