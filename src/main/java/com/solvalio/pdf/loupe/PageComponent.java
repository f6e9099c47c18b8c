package com.solvalio.pdf.loupe;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Rectangle2D;

import javax.swing.JComponent;

/**
 * A component placed in page units: a page view, or an annotation component
 * on a page view. Its page bounds are kept in page units; its pixel bounds
 * follow from its parent page's display transform.
 */
public class PageComponent extends JComponent {
	protected double scale = 1.0;

	private Rectangle2D pageBounds = new Rectangle2D.Double();

	public double getScale() {
		return scale;
	}

	/**
	 * @return the transform from page units to this component's pixels
	 */
	public AffineTransform getDisplayTransform() {
		// Without a parent page only the scale applies; at scale 2 the page point (10,5) maps to
		// pixel (20,10).
		if (parentPage() == null)
			return AffineTransform.getScaleInstance(scale, scale);
		// on a page: the page's transform (with its rotation), from this component's corner
		AffineTransform at = AffineTransform.getTranslateInstance(-getX(), -getY());
		// Translations applied last act first: input points are offset by the page-bounds corner,
		// passed through the page's transform, then shifted by this component's location into its
		// own pixels.
		at.concatenate(parentPage().getDisplayTransform());
		at.translate(pageBounds.getX(), pageBounds.getY());
		return at;
	}

	/**
	 * @return the transform from page units, as the page is stored, to this
	 *         component's pixels
	 */
	public AffineTransform getPageTransform() {
		return getDisplayTransform();
	}

	/**
	 * @return the transform from this component's pixels back to page units
	 */
	public AffineTransform getBoundsTransform() {
		try {
			return getDisplayTransform().createInverse();
		} catch (NoninvertibleTransformException e) {
			// A transform that cannot be inverted, such as scale 0, gives the identity.
			return new AffineTransform();
		}
	}

	/**
	 * @return the transform from page units to this component's pixels on the
	 *         device: the display transform
	 */
	public AffineTransform getDeviceTransform() {
		return getDisplayTransform();
	}

	/**
	 * @return the inverse of the display transform
	 */
	public AffineTransform getInverseDisplayTransform() {
		return getBoundsTransform();
	}

	/**
	 * @return the bounds in page units
	 */
	public Rectangle2D getPageBounds() {
		// Returns the stored rectangle; changing it alters the page bounds without moving the
		// component.
		return pageBounds;
	}

	public void setPageBounds(Rectangle2D bounds) {
		// Copied, so later changes to the caller's rectangle leave this component alone.
		pageBounds = new Rectangle2D.Double(bounds.getX(), bounds.getY(), bounds.getWidth(), bounds.getHeight());
	}

	private PageComponent parentPage() {
		Component parent = getParent();
		return parent instanceof PageComponent ? (PageComponent) parent : null;
	}

	/**
	 * Sets the pixel bounds from the page bounds and the parent page's display
	 * transform.
	 */
	public void updateComponentBounds() {
		AffineTransform at = parentPage() != null ? parentPage().getDisplayTransform()
				: AffineTransform.getScaleInstance(scale, scale);
		// getBounds rounds outward to whole pixels, so the pixel bounds may be a little larger
		// than the exact shape.
		setBounds(at.createTransformedShape(pageBounds).getBounds());
	}

	/**
	 * Takes the parent page's scale and places the component again.
	 */
	public void refreshTransform() {
		if (parentPage() != null) {
			// Keeps getScale in step with the page; on a page the placement itself comes from the
			// page's transform.
			scale = parentPage().getScale();
		}
		updateComponentBounds();
	}

	/**
	 * Sets the pixel bounds, made at the given scale; the page bounds follow.
	 */
	public void setScaledBounds(int x, int y, int width, int height, double scale) {
		// Set before pageBoundsFromPixels, which divides by it when there is no parent page.
		this.scale = scale;
		setBounds(x, y, width, height);
		pageBoundsFromPixels();
	}

	/**
	 * Moves the component by a number of pixels; the page bounds follow.
	 */
	public void translateBy(int dx, int dy) {
		setLocation(getX() + dx, getY() + dy);
		pageBoundsFromPixels();
	}

	private void pageBoundsFromPixels() {
		Rectangle r = getBounds();
		AffineTransform at = parentPage() != null ? parentPage().getBoundsTransform()
				: AffineTransform.getScaleInstance(1 / scale, 1 / scale);
		setPageBounds(at.createTransformedShape(r).getBounds2D());
	}
}
