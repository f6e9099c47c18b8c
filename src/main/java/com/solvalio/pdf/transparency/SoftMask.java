package com.solvalio.pdf.transparency;

import com.solvalio.pdf.content.GraphicsRenderer;
import com.solvalio.pdf.content.ops.Operator;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.util.Vector;

/**
 * A soft mask from an ExtGState SMask: the mask group's operators, rendered in device pixels to
 * one value per pixel, its luminosity (over the backdrop) or its alpha.
 */
public class SoftMask {
	private Vector operations;
	private Rectangle2D bbox;
	private AffineTransform matrix;
	private boolean luminosity;
	private float backdrop;
	private AffineTransform transform = new AffineTransform();
	private Raster raster;

	/**
	 * @param backdrop the backdrop gray (0..1) for a luminosity mask
	 */
	public SoftMask(Vector operations, Rectangle2D bbox, AffineTransform matrix, boolean luminosity, float backdrop) {
		this.operations = operations;
		this.bbox = bbox;
		this.matrix = matrix;
		this.luminosity = luminosity;
		this.backdrop = backdrop;
	}

	/**
	 * The device transform in force where the mask was set; the group is drawn under it.
	 */
	public void setTransform(AffineTransform t) {
		transform = new AffineTransform(t);
		// The cached raster was made under the old transform, so it is dropped.
		raster = null;
	}

	/**
	 * @return the mask value (0..1) outside the group's box
	 */
	public float getOutside() {
		return luminosity ? backdrop : 0;
	}

	/**
	 * @return the mask in device pixels, or null when the group covers no pixel of the image
	 */
	public Raster getMask(GraphicsRenderer r) {
		if (raster != null)
			return raster;
		AffineTransform full = new AffineTransform(transform);
		// Group space to device space: the group matrix first, then the device transform.
		full.concatenate(matrix);
		// Cut to the target image, not to the clip: the mask serves every later shape.
		Rectangle bounds = full.createTransformedShape(bbox).getBounds();
		// Without a target image, the box is not cut at all.
		if (r.hasImage())
			bounds = bounds.intersection(new Rectangle(0, 0, r.getImage().getWidth(), r.getImage().getHeight()));
		if (bounds.isEmpty())
			return null;
		BufferedImage img = new BufferedImage(bounds.width, bounds.height, BufferedImage.TYPE_INT_ARGB);
		GraphicsRenderer gr = new GraphicsRenderer(img);
		if (luminosity) {
			// The backdrop fills the box before drawing, so pixels the group leaves untouched take
			// its luminosity; an alpha mask starts at 0 instead.
			gr.graphics.setColor(new Color(backdrop, backdrop, backdrop));
			gr.graphics.fillRect(0, 0, bounds.width, bounds.height);
		}
		// Device pixel (bounds.x, bounds.y) lands on the image's (0, 0).
		gr.graphics.translate(-bounds.x, -bounds.y);
		gr.graphics.transform(full);
		gr.captureBaseTransform();
		// Set after the transforms, so the box clips in group space.
		gr.graphics.clip(bbox);
		for (int i = 0; i < operations.size(); i++)
			((Operator) operations.elementAt(i)).render(gr);
		BufferedImage out = new BufferedImage(bounds.width, bounds.height, BufferedImage.TYPE_BYTE_GRAY);
		WritableRaster values = out.getRaster();
		for (int y = 0; y < bounds.height; y++) {
			for (int x = 0; x < bounds.width; x++) {
				int argb = img.getRGB(x, y);
				// The weights sum to 1, so white gives 255; pure red gives round(76.5) = 77. The
				// unsigned shift takes the alpha byte as 0..255.
				int v = luminosity ? (int) Math.round(0.3 * ((argb >> 16) & 0xFF) + 0.59 * ((argb >> 8) & 0xFF) + 0.11 * (argb & 0xFF)) : argb >>> 24;
				values.setSample(x, y, 0, v);
			}
		}
		// The translated child is addressed in device pixels; it is cached until the transform
		// changes.
		raster = values.createWritableTranslatedChild(bounds.x, bounds.y);
		return raster;
	}
}
