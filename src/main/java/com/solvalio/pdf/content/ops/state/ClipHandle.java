package com.solvalio.pdf.content.ops.state;

import com.solvalio.pdf.content.ops.ClipRectOperator;

import java.awt.geom.AffineTransform;

/**
 * A clip operator in the content and the matrix in force where it stands, so that an editor can
 * move or resize the clip with the element it clips.
 */
public class ClipHandle
{
	public ClipRectOperator clipOperator;
	/**
	 * Maps the clip's path to the space its tracker's clip is kept in.
	 */
	public AffineTransform transform;

	public ClipHandle(ClipRectOperator clipOperator, AffineTransform transform)
	{
		// The operator and matrix are held as given; changing that matrix later changes this
		// handle.
		this.clipOperator = clipOperator;
		this.transform = transform;
	}
}
