package com.solvalio.pathedit;

import com.solvalio.graphics.colorspace.DeviceColorSpace;
import com.solvalio.render.colorspace.DeviceRGBColorSpace;
import com.solvalio.history.undo.AddOperatorUndo;
import com.solvalio.history.undo.SetHandleGeometryUndo;
import com.solvalio.pdf.content.ops.ColorOperator;
import com.solvalio.pdf.content.ops.ColorSetOp;
import com.solvalio.pdf.content.ops.ColorSetPattern;
import com.solvalio.pdf.content.ops.ColorSetRgbOp;
import com.solvalio.pdf.content.ops.ColorSpaceOperator;
import com.solvalio.pdf.content.ops.ConcatMatrixOp;
import com.solvalio.pdf.content.ops.DrawingOperator;
import com.solvalio.pdf.content.ops.Operator;
import com.solvalio.pdf.content.ops.RestoreStateOp;
import com.solvalio.pdf.content.ops.SaveStateOperator;
import com.solvalio.pdf.content.ops.ub;
import com.solvalio.pdf.n.d.state.ColorState;
import com.solvalio.pdf.n.d.state.GraphicsContext;

import java.awt.Color;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.util.Vector;

/**
 * This abstract superclass represents path elements that can have fill and stroke.
 */
public abstract class StyledPath extends PathElement {
	static Class lineWidthOpClass;
	
	public StyledPath(GraphicsContext gs, AnnotationHost host, Vector operators, Vector sourceElements, PageContext style) {
		super(gs, host, operators, sourceElements, style);
	}	
	
	public abstract boolean isFilled();
	
	public abstract boolean isStroked();
	
	public abstract void updateFill(boolean fill, Vector undoSteps);

	public abstract void updateStroke(boolean stroked, Vector undoSteps);
	
	public Color getFillColor() {
		return new Color(style.fillState.colorSpace.toRgb(style.fillRgb));
	}
	
	public Color getStrokeColor() {
		return new Color(style.strokeState.colorSpace.toRgb(style.strokeRgb));
	}

	public void setColor(Color rgb, boolean fill, Vector undoSteps) {
		// rgb is 0-255, needs to be 0-1
		int x = operators.indexOf(getContent());
		ColorState currentColorState = fill ? style.fillState : style.strokeState;
		float[] currentColorSpaceComponents = fill ? style.fillRgb : style.strokeRgb;
		
		// Determine if we need to write new colorsetops or not
		
		// See if we really need to turn off existing state
		boolean turnOffFill = true;
		boolean turnOffStroke = true;
		int quiltCount = 0;
		// Scans forward from the content op, tracking q/Q nesting in quiltCount. A color op at
		// depth 0 later in the same scope already resets the color, so no revert op is needed; a Q
		// at depth 0 ends the scope, so the color change cannot leak either.
		for (int i = x + 1; i < operators.size(); i++) {
			Operator oneOp = (Operator)operators.get(i);
			if (oneOp instanceof DrawingOperator) {
				if (quiltCount <= 0) break;		// Exiting markup container that this managed path is contained by
			} else if (oneOp instanceof SaveStateOperator) {
				quiltCount++;
			} else if (oneOp instanceof RestoreStateOp) {
				if (quiltCount <= 0) {			// Exiting content stream layer, done with scan
					turnOffFill = false;
					turnOffStroke = false;
					break;
				} else {
					quiltCount--;
				}
			} else {
				if (quiltCount == 0 && oneOp instanceof ColorOperator) {
					// Color ops set the color value and clear turnOffFill; color space ops clear
					// turnOffStroke. Both flags refer to the color being edited (fill or stroke)
					// and not to fill versus stroke.
					if (((ColorOperator)oneOp).isFill() == fill) { 
						turnOffFill = false;
					}
				}
				if (quiltCount == 0 && oneOp instanceof ColorSpaceOperator) {
					if (((ColorSpaceOperator)oneOp).isFill() == fill) {
						turnOffStroke = false;
					}
				}
			}		
		}
		
		// Inserting at x places the new color op before the content op, so it applies to this
		// path; the old color is reinserted at x + 2, just after the content op, so following
		// content keeps its original color.
		if (currentColorState.colorSpace == DeviceRGBColorSpace.getInstance()) {
			// Need to write a new colorsetop at the correct place and update the layer ops
			float[] newComponents = new float[] { (float) rgb.getRed() / 255, (float) rgb.getGreen() / 255,
					(float) rgb.getBlue() / 255 };
			ColorSetOp csop = new ColorSetOp(newComponents, fill, false);
			undoSteps.add(new AddOperatorUndo(csop, operators, x));
			operators.insertElementAt(csop, x);
			if (fill) {
				style.fillRgb = newComponents;
			} else {
				style.strokeRgb = newComponents;
			}
			
			if (turnOffFill) {
				ColorSetOp revertFillColor = new ColorSetOp(currentColorSpaceComponents, fill, false);
				undoSteps.add(new AddOperatorUndo(revertFillColor, operators, x + 2));
				operators.insertElementAt(revertFillColor, x + 2);
			}
		} else {
			// A device color state is dropped to null, so the revert below writes an RGB op with
			// no explicit color space.
			if ( currentColorState.colorSpace == DeviceColorSpace.getInstance()) {
				currentColorState = null;
			}
			float[] newComponents = new float[] { (float) rgb.getRed() / 255, (float) rgb.getGreen() / 255,
					(float) rgb.getBlue() / 255 };
			ColorSetRgbOp newRgbFill = new ColorSetRgbOp(newComponents, null, fill);
			
			undoSteps.add(new AddOperatorUndo(newRgbFill, operators, x));
			operators.insertElementAt(newRgbFill, x);
			if (fill) {
				style.fillRgb = newComponents;
				style.fillState = new ColorState(DeviceRGBColorSpace.getInstance());
			} else {
				style.strokeRgb = newComponents;
				style.strokeState = new ColorState(DeviceRGBColorSpace.getInstance());
			}
			
			// When nothing later resets either the space or the value, the full previous state is
			// restored. For a pattern, the pattern op at x + 2 is followed by its components at x
			// + 3.
			if (turnOffFill && turnOffStroke) {
				if (currentColorState != null && currentColorState.pattern != null) {
					ColorSetPattern restorePattern = new ColorSetPattern(currentColorState.colorSpace, currentColorState.pattern, fill);
					undoSteps.add(new AddOperatorUndo(restorePattern, operators, x + 2));
					operators.insertElementAt(restorePattern, x + 2);
					
					ColorSetOp revertFillColor = new ColorSetOp(currentColorSpaceComponents, fill, false);
					undoSteps.add(new AddOperatorUndo(revertFillColor, operators, x + 3)); 
					operators.insertElementAt(revertFillColor, x + 3);
				} else if(currentColorState != null) {
					ColorSetRgbOp revertFillColor = new ColorSetRgbOp(currentColorSpaceComponents, currentColorState.colorSpace, fill);
					undoSteps.add(new AddOperatorUndo(revertFillColor, operators, x + 2));
					operators.insertElementAt(revertFillColor, x + 2);
				} else {
					ColorSetRgbOp revertFillColor = new ColorSetRgbOp(currentColorSpaceComponents, null, fill);
					undoSteps.add(new AddOperatorUndo(revertFillColor, operators, x + 2));
					operators.insertElementAt(revertFillColor, x + 2);
				}
			} else if (turnOffFill) {
				ColorSetOp revertFillColor = new ColorSetOp(currentColorSpaceComponents, fill, false);
				undoSteps.add(new AddOperatorUndo(revertFillColor, operators, x + 2));
				operators.insertElementAt(revertFillColor, x + 2);
			} else if (turnOffStroke) {
				// Only the color space is reset later, so just the pattern or space op is restored
				// here.
				ColorSetPattern restorePattern = new ColorSetPattern(currentColorState.colorSpace, currentColorState.pattern, fill);
				undoSteps.add(new AddOperatorUndo(restorePattern, operators, x + 2));
				operators.insertElementAt(restorePattern, x + 2);
			}
		}
		
		markDirty(false);
	}
	
	public float getLineWidth() {
		if (style.lineWidthOp != null) {
			// Stored widths are in path space; multiplying by the scale factor gives the displayed
			// width. Values within 0.0001 of an integer are snapped, so 1.99999 shows as 2.
			float linew = (float) (style.lineWidthOp.getWidth() * getScaleFactor());
			if (Math.abs(linew - Math.round(linew)) < 0.0001) {
				linew = Math.round(linew);
			}
			return linew;
		} else {
			// With no line width op, the default width of 1 is reported.
			return 1;
		}
	}
	
	public void setLineWidth(float v, Vector undoSteps) {
		// This is the inverse of getLineWidth: with a scale factor of 2, an entry of 4 stores a
		// width of 2.
		float newLineWidth = (float) (v / getScaleFactor());// divide by scale factor to get true line width
		int x = operators.indexOf(getContent());
		float existingLineWidth = -1;
		if (style.lineWidthOp != null) {
			existingLineWidth = style.lineWidthOp.getWidth();
		}
		style.lineWidthOp = new ub(newLineWidth);
		undoSteps.add(new AddOperatorUndo(style.lineWidthOp, operators, x));
		operators.insertElementAt(style.lineWidthOp, x);
		
		// An earlier width exists only when existingLineWidth is not negative. It is restored
		// after the content op at x + 2 unless a later width op in the same scope already
		// overrides it.
		if (existingLineWidth >= 0) {
			if (lineWidthOpClass == null) {
				try {
					lineWidthOpClass = Class.forName("com.solvalio.pdf.n.d.ub");
				} catch (ClassNotFoundException x1) {
					throw new NoClassDefFoundError(x1.getMessage());
				}			
			}
			if (isLastOfType(lineWidthOpClass)) {
				ub restoreColorSet = new ub(existingLineWidth);
				undoSteps.add(new AddOperatorUndo(restoreColorSet, operators, x + 2));
				operators.insertElementAt(restoreColorSet, x + 2);
			}
		}
		
		markDirty(true);
	}
	
	/**
	 * Pull out the hypotenuse of a 1 unit vector transformed by
	 * the path's TM.   
	 */
	private double getScaleFactor() {
		AffineTransform tempTransform = new AffineTransform(style.transform);		
		Point2D.Double turd = new Point2D.Double(0, 1);
		tempTransform.deltaTransform(turd, turd);
		
		// The distance moved by the unit vector (0,1) under the transform's linear part. Zero maps
		// to 1 to avoid dividing by zero in setLineWidth; values below 1 are replaced by 1 minus
		// the value, for example 0.25 becomes 0.75.
		double retval = Point2D.distance(0, 1, turd.x, turd.y);
		if (retval == 0) {
			retval = 1;
		} else if (retval < 1) {
			retval = 1 - retval;
		}
		return retval;
	}
	/**
	 * Determine if no op of this type follows the content op at the same nesting level
	 * up to the end of the markup container. Returns false if one does, or if the
	 * enclosing content layer ends first.
	 * @param opType
	 * @pre content is included in operators list
	 */
	private boolean isLastOfType(@SuppressWarnings("rawtypes") Class opType) {
		boolean retval = true;
		int quiltCount = 0;
		for (int i = 1 + operators.indexOf(getContent()); i < operators.size(); i++) {
			Operator oneOp = (Operator)operators.get(i);
			if (oneOp instanceof DrawingOperator) {
				// Here the loop stops only at depth exactly 0, whereas setColor also stops at
				// negative depth; in this loop, depth never goes below 0.
				if (quiltCount == 0) break;		// Exiting markup container that this managed path is contained by
			} else if (oneOp instanceof SaveStateOperator) {
				quiltCount++;
			} else if (oneOp instanceof RestoreStateOp) {
				if (quiltCount <= 0) {			// Exiting content stream layer, done with scan
					retval = false;
					break;
				} else {
					quiltCount--;
				}
			} else {
				if (quiltCount == 0) {			// In the main content stream, not in embedded or followup q/Q pairs
					if (opType.isInstance(oneOp)) {
						retval = false;
						break;
					}
				}
			}
		}
		return retval;
	}
	
	@Override
	protected Vector createSnapshot() {
		Vector retval = new Vector();
		// The snapshot opens with q, so the styles that follow are scoped; the matrix is
		// concatenated last, after the color and line ops.
		retval.add(new SaveStateOperator());
		// Pattern colors are converted to packed RGB and split into bytes, for example 0x8040FF
		// gives 128/255, 64/255 and 255/255.
		if (style.fillState.pattern != null) {
			// Pattern fills are written as their RGB equivalent
			int intcolor = style.fillState.colorSpace.toRgb(style.fillRgb);		
			float[] rgbcomponents = new float[] { (float) ((intcolor >> 16) & 0xFF) / 255, (float) ((intcolor >> 8) & 0xFF) / 255, (float) (intcolor & 0xFF) / 255 };
			retval.add(new ColorSetRgbOp(rgbcomponents, null, true));
		} else {
			retval.add(new ColorSetRgbOp(style.fillRgb, style.fillState.colorSpace, true));
		}
		if (style.strokeState.pattern != null) {
			// Pattern strokes are written as their RGB equivalent
			int intcolor = style.strokeState.colorSpace.toRgb(style.strokeRgb);		
			float[] rgbcomponents = new float[] { (float) ((intcolor >> 16) & 0xFF) / 255, (float) ((intcolor >> 8) & 0xFF) / 255, (float) (intcolor & 0xFF) / 255 };
			retval.add(new ColorSetRgbOp(rgbcomponents, null, false));
		} else {
			retval.add(new ColorSetRgbOp(style.strokeRgb, style.strokeState.colorSpace, false));
		}
		if (style.dashOp != null) {
			retval.add(style.dashOp.copy());
		}
		if (style.lineWidthOp != null) {
			retval.add(style.lineWidthOp.copy());
		}
		retval.add(new ConcatMatrixOp(new AffineTransform(style.transform)));
		return retval;
	}
	
	@Override
	protected void transformHandle(AffineTransform at, Vector undoSteps) {
		if (style.handle != null) {
			// The clip path is copied before transforming, so the undo step keeps the
			// untransformed original path.
			GeneralPath tempPath = new GeneralPath(style.handle.clipOperator.getPath());
			tempPath.transform(at);
			undoSteps.add(new SetHandleGeometryUndo(style.handle.clipOperator, style.handle.clipOperator.getPath(), tempPath));
			style.handle.clipOperator.setPath(tempPath);
			style.shape = style.handle.transform.createTransformedShape(tempPath);
		}
	}

	@Override
	protected void removeHandle() {
		if (style.handle != null) {
			// The clip operator is removed from the stream but its surrounding q/Q pair is left in
			// place, and the shape falls back to the factory's unclipped shape.
			operators.remove(style.handle.clipOperator);
			style.handle = null;
			style.shape = shapeFactory.toShape();
		}
	}
	
	
}
