package com.solvalio.pdf.paint;

import com.solvalio.render.colorspace.ColorSpace2;

/**
 * A shading whose colours are values of a colour space.
 */
public interface ShadingSource {
	/**
	 * The colour space in which the shading's colour values are read.
	 */
	ColorSpace2 getColorSpace();
}
