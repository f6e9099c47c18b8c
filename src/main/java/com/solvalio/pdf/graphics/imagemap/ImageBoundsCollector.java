/*
 * Walks a page's content and lists the page-space bounds of every drawn image, clipped to the
 * current clip. Each image operation maps its pixel rectangle through the image transform built
 * from the tracked CTM. Form XObjects are walked by a nested collector whose copied state has the
 * form matrix concatenated. collectBounds must run first, since it creates the list that the visit
 * methods fill.
 */
package com.solvalio.pdf.graphics.imagemap;

import com.solvalio.image2.ImageDecoder;
import com.solvalio.pdf.content.ops.DrawOp;
import com.solvalio.pdf.content.ops.FormObject;
import com.solvalio.pdf.content.ops.ImageOp;
import com.solvalio.pdf.content.ops.state.GraphicsStateTracker;
import com.solvalio.pdf.content.ops.visit.ContentVisitor;
import com.solvalio.pdf.stream.ObjectUtils;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.Vector;

public class ImageBoundsCollector extends ContentVisitor {
	private Vector bounds;

	public ImageBoundsCollector(Rectangle2D cropbox) {
		super(cropbox);
	}

	public ImageBoundsCollector(GraphicsStateTracker state) {
		super(state);
	}
	public Vector collectBounds(Vector restrictedDisplayList) {
		bounds = new Vector();
		visit(restrictedDisplayList);
		return bounds;
	}

	@Override
	protected void visitObject(DrawOp contentObject) {
		if (contentObject instanceof ImageOp) {
			ImageOp displayedImage = (ImageOp) contentObject;
			Rectangle2D r = transformedBounds(displayedImage.getDecoder());
			bounds.add(r);
		}
	}

	@Override
	protected void visitForm(FormObject group) {
		// The tracker is copied so that the form matrix applies only inside the form and does not
		// leak into the CTM used for later content.
		GraphicsStateTracker groupState = this.state.copy();
		groupState.ctm.concatenate(group.getFormXObject().getMatrix());
		ImageBoundsCollector collector = new ImageBoundsCollector(groupState);
		bounds.addAll(collector.collectBounds(group.getFormXObject().getOperations()));
	}


	/**
	 * helper method to compute bounds for an image at the current location
	 * 
	 * @param image
	 * @return transformed bounds of image
	 */
	private Rectangle2D transformedBounds(ImageDecoder image) {
		AffineTransform imageTransform = imageTransform(image);

		// The bounds come from this rectangle in image pixels, before any transform.
		Shape r = new Rectangle2D.Double(0, 0, image.getWidth(), image.getHeight());
		r = imageTransform.createTransformedShape(r);

		// Taking the axis-aligned box first keeps the clip intersection a rectangle test; a
		// rotated image yields its enclosing box.
		r = ObjectUtils.intersect(r.getBounds2D(), state.clip);

		return r.getBounds2D();
	}

	private AffineTransform imageTransform(ImageDecoder image) {
		AffineTransform afImageTransform = new AffineTransform(state.ctm);
		// Operations are applied to points in reverse order: translate, then scale, then the CTM.
		// For a 200 by 100 image, pixel (0,0) becomes (0,-100), then (0,1); pixel (200,100)
		// becomes (200,0), then (1,0). The image fills the unit square flipped, with its top row
		// at y=1.
		afImageTransform.scale(1 / (double) image.getWidth(), -1 / (double) image.getHeight());
		afImageTransform.translate(0, -image.getHeight());
		return afImageTransform;
	}
}
