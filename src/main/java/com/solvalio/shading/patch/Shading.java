package com.solvalio.shading.patch;

import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;

/**
 * Base of shadings and patterns: they are defined in their own space, which a matrix maps to the
 * space the renderer's base transform maps to the device.
 */
public abstract class Shading {

	/**
	 * @param xform shading space to base space (the CTM at sh, or the pattern matrix); null is
	 *            identity
	 * @return base space to shading space; identity when xform cannot be inverted
	 */
	protected AffineTransform getDeviceToShadingTransform(AffineTransform xform) {
		// A null xform counts as identity.
		if (xform == null)
			return new AffineTransform();
		try {
			return xform.createInverse();
		} catch (NoninvertibleTransformException e) {
			// A non-invertible xform, such as one that scales by zero, falls back to identity
			// instead of failing.
			return new AffineTransform();
		}
	}
}
