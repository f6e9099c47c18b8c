package com.solvalio.pdf.gui;

import com.solvalio.pdf.loupe.PageComponent;

import java.awt.Dimension;
import java.awt.geom.AffineTransform;
import java.awt.geom.Dimension2D;

/**
 * A component that shows a page at a scale and a rotation (a multiple of 90
 * degrees). Its size is the page size turned by the rotation, times the
 * scale.
 */
public abstract class AbstractPageComponent extends PageComponent {
	private double rotation = 0.0;

	/**
	 * @return the unrotated size of the page at scale 1, in points
	 */
	protected abstract Dimension2D getPageSize();

	/**
	 * Sets the scale, 1.0 for 100%, and resizes the component.
	 */
	public void setScale(double scale) {
		this.scale = scale;
		updateBounds();
	}

	/**
	 * @return the rotation in radians
	 */
	public double getRotation() {
		return rotation;
	}

	/**
	 * Sets the rotation in radians, a multiple of 90 degrees, and resizes the
	 * component.
	 */
	public void setRotation(double rotation) {
		this.rotation = rotation;
		updateBounds();
	}

	/**
	 * @return the rotation as quarter turns clockwise, 0 to 3
	 */
	protected int getQuarterTurns() {
		// Rounds to the nearest quarter turn. Java's % keeps the sign, so -90 degrees gives -1
		// here, and 450 degrees gives 5 % 4 = 1.
		int q = (int) Math.round(Math.toDegrees(rotation) / 90.0) % 4;
		// Maps a negative remainder to its clockwise equivalent, so -1 becomes 3.
		return q < 0 ? q + 4 : q;
	}

	/**
	 * Sets the size from the page size, the rotation and the scale.
	 */
	public void updateBounds() {
		Dimension2D size = getPageSize();
		double w = size.getWidth() * scale;
		double h = size.getHeight() * scale;
		// An odd number of quarter turns lays the page on its side, so width and height swap.
		if (getQuarterTurns() % 2 == 1) {
			double t = w;
			w = h;
			h = t;
		}
		// Rounds up so that a fractional size is not cut off. A width of 595.3 gives 596 pixels.
		Dimension d = new Dimension((int) Math.ceil(w), (int) Math.ceil(h));
		setPreferredSize(d);
		setSize(d);
		revalidate();
		repaint();
	}

	/**
	 * @return the transform from unrotated page units, origin at the top left
	 *         corner, to this component's pixels
	 */
	public AffineTransform getPageTransform() {
		Dimension2D size = getPageSize();
		double w = size.getWidth() * scale;
		double h = size.getHeight() * scale;
		AffineTransform at = new AffineTransform();
		// The rotation turns the page about the origin, out of the component. Each translation
		// moves it back to start at (0, 0). After one quarter turn the page spans x from -h to 0,
		// hence translate(h, 0).
		switch (getQuarterTurns()) {
		case 1:
			at.translate(h, 0);
			break;
		case 2:
			at.translate(w, h);
			break;
		case 3:
			at.translate(0, w);
			break;
		default:
		}
		// Rotation and scale come after the translation, so the translation is in component pixels
		// and the scale applies to page units first.
		at.rotate(getQuarterTurns() * Math.PI / 2);
		at.scale(scale, scale);
		return at;
	}
}
