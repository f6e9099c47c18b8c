/*
 * Base for editable path elements that have fill and stroke. Colour and line width are read from
 * the tracked graphics state and scaled by its CTM. Edits insert a new operator into the shared
 * contents vector just before the element's content operator. Where the old value must still apply
 * to later operators, a restoring operator is also inserted just after the content. Each inserted
 * operator is first recorded as an AddOperatorUndo in the caller's undoSteps list. The clip handle
 * methods work on the ClipHandle that ClipPathFixer sets up.
 */
package com.solvalio.pathedit;

import com.solvalio.render.colorspace.DeviceGrayColorSpace;
import com.solvalio.render.colorspace.DeviceRGBColorSpace;
import com.solvalio.history.undo.AddOperatorUndo;
import com.solvalio.history.undo.SetHandleGeometryUndo;
import com.solvalio.pdf.content.ops.ColorOp;
import com.solvalio.pdf.content.ops.ColorSetOp;
import com.solvalio.pdf.content.ops.ColorSetPattern;
import com.solvalio.pdf.content.ops.ColorSetRgbOp;
import com.solvalio.pdf.content.ops.ColorSpaceOp;
import com.solvalio.pdf.content.ops.ConcatMatrixOp;
import com.solvalio.pdf.content.ops.DrawOp;
import com.solvalio.pdf.content.ops.Operator;
import com.solvalio.pdf.content.ops.RestoreStateOp;
import com.solvalio.pdf.content.ops.SaveStateOperator;
import com.solvalio.pdf.content.ops.LineWidthOp;
import com.solvalio.pdf.content.ops.state.ColorSpaceState;
import com.solvalio.pdf.content.ops.state.GraphicsStateTracker;

import java.awt.Color;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.util.Vector;

/**
 * This abstract superclass represents path elements that can have fill and stroke.
 */
public abstract class StyledPath extends PathElement {
	/**
	 * Loaded by name the first time setLineWidth needs it, then shared by every instance as the
	 * type that isLastOfType searches for.
	 */
	static Class lineWidthOpClass;
	
	public StyledPath(GraphicsStateTracker gs, AnnotationHost parent, Vector contents, Vector sourceElements, PageContext listener) {
		super(gs, parent, contents, sourceElements, listener);
	}	
	
	public abstract boolean isFilled();
	
	public abstract boolean isStroked();
	
	public abstract void updateFill(boolean fill, Vector undoSteps);

	public abstract void updateStroke(boolean stroked, Vector undoSteps);
	
	public Color getFillColor() {
		// toRgb yields a packed int, and Color(int) reads only its low 24 bits, so the result is
		// always opaque.
		return new Color(state.fillColorSpace.colorSpace.toRgb(state.fillColors));
	}
	
	public Color getStrokeColor() {
		return new Color(state.strokeColorSpace.colorSpace.toRgb(state.strokeColors));
	}

	public void setColor(Color rgb, boolean fill, Vector undoSteps) {
		// rgb is 0-255, needs to be 0-1
		int x = contents.indexOf(getContent());
		ColorSpaceState currentColorState = fill ? state.fillColorSpace : state.strokeColorSpace;
		float[] currentColorSpaceComponents = fill ? state.fillColors : state.strokeColors;
		
		// Determine if we need to write new colorsetops or not
		
		// See if we really need to turn off existing state
		boolean turnOffFill = true;
		// Scans forward from the content, with quiltCount as the q/Q depth. At depth 0, a later
		// ColorOp for the same slot (fill or stroke, the one being set) clears turnOffFill, and a
		// later ColorSpaceOp for that slot clears turnOffStroke. A Q at depth 0 ends the enclosing
		// state, so no restore is needed and both flags are cleared.
		boolean turnOffStroke = true;
		int quiltCount = 0;
		for (int i = x + 1; i < contents.size(); i++) {
			Operator oneOp = (Operator)contents.get(i);
			if (oneOp instanceof DrawOp) {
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
				if (quiltCount == 0 && oneOp instanceof ColorOp) {
					if (((ColorOp)oneOp).isStrokeColor() != fill) { 
						turnOffFill = false;
					}
				}
				if (quiltCount == 0 && oneOp instanceof ColorSpaceOp) {
					if (((ColorSpaceOp)oneOp).isStrokeColor() != fill) {
						turnOffStroke = false;
					}
				}
			}		
		}
		
		// The colour space is unchanged, so only the components are replaced. The new op goes in
		// at x, which moves the content to x+1, so a restore lands at x+2, right after it. For
		// example, rgb (255,128,0) gives components 1.0, 0.502, 0.0.
		if (currentColorState.colorSpace == DeviceRGBColorSpace.getInstance()) {
			// Need to write a new colorsetop at the correct place and update the layer ops
			float[] newComponents = new float[] { (float) rgb.getRed() / 255, (float) rgb.getGreen() / 255,
					(float) rgb.getBlue() / 255 };
			ColorSetOp csop = new ColorSetOp(newComponents, !fill, false);
			undoSteps.add(new AddOperatorUndo(csop, contents, x));
			contents.insertElementAt(csop, x);
			if (fill) {
				state.fillColors = newComponents;
			} else {
				state.strokeColors = newComponents;
			}
			
			if (turnOffFill) {
				// currentColorSpaceComponents still refers to the old array, because state got a
				// new array rather than having the old one written over.
				ColorSetOp revertFillColor = new ColorSetOp(currentColorSpaceComponents, !fill, false);
				undoSteps.add(new AddOperatorUndo(revertFillColor, contents, x + 2));
				contents.insertElementAt(revertFillColor, x + 2);
			}
		} else {
			// A gray space is handled as if there were no prior space, so the restore below takes
			// the null-space branch.
			if ( currentColorState.colorSpace == DeviceGrayColorSpace.getInstance()) {
				currentColorState = null;
			}
			float[] newComponents = new float[] { (float) rgb.getRed() / 255, (float) rgb.getGreen() / 255,
					(float) rgb.getBlue() / 255 };
			// The state switches to DeviceRGB, so later getFillColor or getStrokeColor calls read
			// back the components just written.
			ColorSetRgbOp newRgbFill = new ColorSetRgbOp(newComponents, null, !fill);
			
			undoSteps.add(new AddOperatorUndo(newRgbFill, contents, x));
			contents.insertElementAt(newRgbFill, x);
			if (fill) {
				state.fillColors = newComponents;
				state.fillColorSpace = new ColorSpaceState(DeviceRGBColorSpace.getInstance());
			} else {
				state.strokeColors = newComponents;
				state.strokeColorSpace = new ColorSpaceState(DeviceRGBColorSpace.getInstance());
			}
			
			// With both flags set, a pattern state is restored as a pattern op at x+2 followed by
			// its components at x+3, after the pattern op. Otherwise the old components are
			// restored together with their old space.
			if (turnOffFill && turnOffStroke) {
				if (currentColorState != null && currentColorState.pattern != null) {
					ColorSetPattern restorePattern = new ColorSetPattern(currentColorState.colorSpace, currentColorState.pattern, !fill);
					undoSteps.add(new AddOperatorUndo(restorePattern, contents, x + 2));
					contents.insertElementAt(restorePattern, x + 2);
					
					ColorSetOp revertFillColor = new ColorSetOp(currentColorSpaceComponents, !fill, false);
					undoSteps.add(new AddOperatorUndo(revertFillColor, contents, x + 3)); 
					contents.insertElementAt(revertFillColor, x + 3);
				} else if(currentColorState != null) {
					ColorSetRgbOp revertFillColor = new ColorSetRgbOp(currentColorSpaceComponents, currentColorState.colorSpace, !fill);
					undoSteps.add(new AddOperatorUndo(revertFillColor, contents, x + 2));
					contents.insertElementAt(revertFillColor, x + 2);
				} else {
					ColorSetRgbOp revertFillColor = new ColorSetRgbOp(currentColorSpaceComponents, null, !fill);
					undoSteps.add(new AddOperatorUndo(revertFillColor, contents, x + 2));
					contents.insertElementAt(revertFillColor, x + 2);
				}
			} else if (turnOffFill) {
				ColorSetOp revertFillColor = new ColorSetOp(currentColorSpaceComponents, !fill, false);
				undoSteps.add(new AddOperatorUndo(revertFillColor, contents, x + 2));
				contents.insertElementAt(revertFillColor, x + 2);
			} else if (turnOffStroke) {
				if (currentColorState != null) {
					ColorSetPattern restorePattern = new ColorSetPattern(currentColorState.colorSpace, currentColorState.pattern, !fill);
					undoSteps.add(new AddOperatorUndo(restorePattern, contents, x + 2));
					contents.insertElementAt(restorePattern, x + 2);
				} else {
					ColorSetRgbOp revertFillColor = new ColorSetRgbOp(currentColorSpaceComponents, null, !fill);
					undoSteps.add(new AddOperatorUndo(revertFillColor, contents, x + 2));
					contents.insertElementAt(revertFillColor, x + 2);
				}
			}
		}
		
		fireChanged(false);
	}
	
	public float getLineWidth() {
		if (state.lineWidth != null) {
			// The stored width is multiplied by the CTM scale to give the width on screen. Values
			// within 0.0001 of an integer are snapped to it, for example 2.99995 becomes 3.
			// Without a width op, it falls back to 1, the PDF default.
			float linew = (float) (state.lineWidth.getWidth() * getScaleFactor());
			if (Math.abs(linew - Math.round(linew)) < 0.0001) {
				linew = Math.round(linew);
			}
			return linew;
		} else {
			return 1;
		}
	}
	
	public void setLineWidth(float v, Vector undoSteps) {
		// This is the inverse of getLineWidth: with v = 3 and a scale of 1.5, the stored width is
		// 2, and it reads back as 3.
		float newLineWidth = (float) (v / getScaleFactor());// divide by scale factor to get true line width
		int x = contents.indexOf(getContent());
		// -1 means no width was set before, so no restore is inserted.
		float existingLineWidth = -1;
		if (state.lineWidth != null) {
			existingLineWidth = state.lineWidth.getWidth();
		}
		// state.lineWidth now refers to the operator actually placed in the stream.
		state.lineWidth = new LineWidthOp(newLineWidth);
		undoSteps.add(new AddOperatorUndo(state.lineWidth, contents, x));
		contents.insertElementAt(state.lineWidth, x);
		
		if (existingLineWidth >= 0) {
			if (lineWidthOpClass == null) {
				try {
					lineWidthOpClass = Class.forName("com.solvalio.pdf.content.ops.LineWidthOp");
				} catch (ClassNotFoundException x1) {
					throw new NoClassDefFoundError(x1.getMessage());
				}			
			}
			// After the insert at x, the content sits at x+1. The restore goes at x+2 only if no
			// later width op at the same depth takes over before the next drawing op.
			if (isLastOfType(lineWidthOpClass)) {
				LineWidthOp restoreColorSet = new LineWidthOp(existingLineWidth);
				undoSteps.add(new AddOperatorUndo(restoreColorSet, contents, x + 2));
				contents.insertElementAt(restoreColorSet, x + 2);
			}
		}
		
		fireChanged(true);
	}
	
	/**
	 * Pull out the hypotenuse of a 1 unit vector transformed by
	 * the path's TM.   
	 */
	private double getScaleFactor() {
		// The CTM is copied so that the state's matrix is not changed. deltaTransform ignores
		// translation, and only the y axis is measured: scale(2,3) gives (0,3), a factor of 3.
		AffineTransform tempTransform = new AffineTransform(state.ctm);		
		Point2D.Double unit = new Point2D.Double(0, 1);
		tempTransform.deltaTransform(unit, unit);
		
		// The length of the unit vector (0,1) under the transform's linear part. Zero maps
		// to 1 to avoid dividing by zero in setLineWidth.
		double retval = Point2D.distance(0, 0, unit.x, unit.y);
		if (retval == 0) {
			retval = 1;
		}
		return retval;
	}
	/**
	 * Determine if no op of this type follows the content op at the same nesting level
	 * up to the end of the markup container. Returns false if one does, or if the
	 * enclosing content layer ends first.
	 * @param opType
	 * @pre content is included in contents list
	 */
	private boolean isLastOfType(@SuppressWarnings("rawtypes") Class opType) {
		boolean retval = true;
		int quiltCount = 0;
		// The scan starts just past the content operator. Unlike the scan in setColor, it breaks
		// on a DrawOp only at exactly depth 0.
		for (int i = 1 + contents.indexOf(getContent()); i < contents.size(); i++) {
			Operator oneOp = (Operator)contents.get(i);
			if (oneOp instanceof DrawOp) {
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
	
	protected Vector createSnapshot() {
		Vector retval = new Vector();
		// Builds a stand-alone list of operators that reproduces this element's look: q, fill,
		// stroke, optional dash and width, then the CTM. No closing Q is added here.
		retval.add(new SaveStateOperator());
		if (state.fillColorSpace.pattern != null) {
			// Pattern fills are written as their RGB equivalent
			int intcolor = state.fillColorSpace.colorSpace.toRgb(state.fillColors);		
			// The packed int is split into bytes and scaled to 0-1, so 0xFF8000 becomes 1.0,
			// 0.502, 0.0.
			float[] rgbcomponents = new float[] { (float) ((intcolor >> 16) & 0xFF) / 255, (float) ((intcolor >> 8) & 0xFF) / 255, (float) (intcolor & 0xFF) / 255 };
			retval.add(new ColorSetRgbOp(rgbcomponents, null, false));
		} else {
			retval.add(new ColorSetRgbOp(state.fillColors, state.fillColorSpace.colorSpace, false));
		}
		if (state.strokeColorSpace.pattern != null) {
			// Pattern strokes are written as their RGB equivalent
			int intcolor = state.strokeColorSpace.colorSpace.toRgb(state.strokeColors);		
			float[] rgbcomponents = new float[] { (float) ((intcolor >> 16) & 0xFF) / 255, (float) ((intcolor >> 8) & 0xFF) / 255, (float) (intcolor & 0xFF) / 255 };
			retval.add(new ColorSetRgbOp(rgbcomponents, null, true));
		} else {
			retval.add(new ColorSetRgbOp(state.strokeColors, state.strokeColorSpace.colorSpace, true));
		}
		if (state.dashOp != null) {
			retval.add(state.dashOp.copy());
		}
		if (state.lineWidth != null) {
			retval.add(state.lineWidth.copy());
		}
		retval.add(new ConcatMatrixOp(new AffineTransform(state.ctm)));
		return retval;
	}
	
	protected void transformHandle(AffineTransform at, Vector undoSteps) {
		// Does nothing without a clip handle. The transform is applied to the clip op's own shape,
		// in the space of the handle's stored CTM. Old and new geometry are recorded for undo.
		if (state.clipTarget != null) {
			GeneralPath tempPath = new GeneralPath(state.clipTarget.clipOperator.getClip());
			tempPath.transform(at);
			undoSteps.add(new SetHandleGeometryUndo(state.clipTarget.clipOperator, state.clipTarget.clipOperator.getClip(), tempPath));
			state.clipTarget.clipOperator.setClip(tempPath);
			// state.clip is rebuilt by mapping the moved shape through the CTM kept in the
			// ClipHandle, so it stays in the same space as the clip the handle was made from.
			state.clip = state.clipTarget.transform.createTransformedShape(tempPath);
		}
	}

	protected void removeHandle() {
		if (state.clipTarget != null) {
			// Only the clip operator is taken out, and no undo step is recorded. The clip falls
			// back to the parent's clip shape, as in ClipPathFixer's else branch.
			contents.remove(state.clipTarget.clipOperator);
			state.clipTarget = null;
			state.clip = parent.getClipShape();
		}
	}
	
	
}
