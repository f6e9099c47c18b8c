/*
 * Generates appearance content for bordered form widgets and splices it into the widget's
 * appearance stream. buildAppearance returns fill and stroke operators for a w by h box, and
 * replaceContent replaces either all operations or only the marked content section. When no
 * appearance is loaded, replaceContent loads one from the appearance dictionary and does not
 * insert the given content. updateAppearance asks the subclass to rebuild through
 * setAppearanceState(false).
 */
package com.solvalio.pdf.annotation;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annotation.AppearanceUpdatable;
import com.solvalio.pdf.annot.ui.StateHolder;
import com.solvalio.pdf.content.ops.ColorSetRgbOp;
import com.solvalio.pdf.content.ops.DashOperator;
import com.solvalio.pdf.content.ops.LineWidthOp;
import com.solvalio.pdf.content.ops.PathPaintOp;
import com.solvalio.pdf.forms.FormField;
import com.solvalio.pdf.graphics.resources.FontCache;
import com.solvalio.pdf.stream.ObjectUtils;
import com.solvalio.page.FormXObject;

import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.util.Hashtable;
import java.util.Vector;

public abstract class BorderedShapeAnnotation extends FormWidget implements AppearanceUpdatable {
	
	//
	// Abstract methods
	//
	public abstract void setAppearanceState(boolean update) throws PDFException;
	
	public BorderedShapeAnnotation(double w, FormField field, FontCache fc) {
		super(w, field, fc);
	}
	
	public void updateAppearance() {
		try {
			// Any exception is swallowed, so a failed update leaves the previous appearance in
			// place.
			setAppearanceState(false);
		} catch (Exception e) {
		}
		
	}
	
	protected void replaceContent(Vector content, boolean preserveContent) throws PDFException {
		
		StateHolder stateHolder = getAppearance();
		
		if (stateHolder != null) {
			// The first entry of the state holder is used as the appearance form.
			FormXObject appearance = (FormXObject) stateHolder.getFirst();
			if (appearance != null) {
				Vector operations = appearance.getOperations();
				if (operations == null)
					operations = new Vector();
				
				int index = 0;
				if (preserveContent) {
					
					// find indexes of important markers,

					Hashtable mcmi = getMarkedContentIndices(operations);
				
					// The indices come from scanning for the marked content section; an index of
					// -1 means no start marker was found.
					index = ObjectUtils.toInt(mcmi.get("bmcIndex"));
					int emcIndex = ObjectUtils.toInt(mcmi.get("emcIndex"));
					
					// remove all operations between bmc and emc
					int count = emcIndex - index + 1;
					if (index > -1) {
						while (count > 0) {
							operations.remove(index);
							count--;
						}
					} else {
						// without marked content, everything is redrawn
						operations.clear();
						// Reset to 0 so the new content goes at the start of the now empty list.
						index = 0;
					}
				} else {
					operations.clear();
				}
						
				// New content goes where the removed section began, or at 0 after a full clear.
				ObjectUtils.insertAll(operations, content, index);
			}
		} else {
			// Load from the appearance dictionary
			try {
				// In this branch the content argument is not used; the loaded appearance replaces
				// it and the dirty flag is cleared.
				setAppearance(AnnotationUtils.loadAppearance(getAppearanceDictionary(), getPdfDocument(), null));
				setDirty(false);
			} catch (Exception e) {
			}
		}

	}

	
	protected Vector buildAppearance(double w, double h) throws PDFException {
		
		Vector ops = new Vector();
		
		// Color channels are divided by 255 to give the 0 to 1 floats the color operator takes;
		// the fill covers the whole w by h box.
		if (getBackgroundColor() != null) {
			float[] rgb = {getBackgroundColor().getRed() / 255f, getBackgroundColor().getGreen() / 255f, getBackgroundColor().getBlue() / 255f};
			ops.add(new ColorSetRgbOp(rgb, null, false));
			
			GeneralPath s = new GeneralPath(new Rectangle2D.Double(0, 0, w, h));
			ops.add(new PathPaintOp(new GeneralPath(s), "f", null));
		}

		
		if (getBorderWidth() > 0) {
					
			// Beveled (B) and inset (I) borders add two shaded strips inside the border: path s
			// runs along the left and high-y edges, and s2 along the right and low-y edges.
			if (getBorderStyle() == 'B' || getBorderStyle() == 'I') {
		
				Shape s;
				boolean upperLeft = getBorderStyle() == 'B';
				
				float[] rgb;
				Color c = upperLeft ? Color.white : Color.gray;
				
				rgb = new float[] { c.getRed() / 255f, c.getGreen() / 255f, c.getBlue() / 255f };
				
				// For s2, beveled fields with a background use a darker background; every other
				// case uses a lighter gray.
				if (upperLeft && getBackgroundColor() != null) {
					c = getBackgroundColor().darker();
				} else {
					c = Color.gray.brighter();
				}

				float[] rgb1 = new float[] { c.getRed() / 255f, c.getGreen() / 255f, c.getBlue() / 255f };
				
				// Worked example with w=100, h=20, border 1: s runs (1,1), (1,19), (99,19),
				// (98,18), (2,18), (2,2).
				s = new GeneralPath();
				((GeneralPath)s).moveTo((float)getBorderWidth(),(float)getBorderWidth());
				((GeneralPath)s).lineTo((float)getBorderWidth(),(float)(h - getBorderWidth()));
				((GeneralPath)s).lineTo((float)(w - getBorderWidth()),(float)(h - getBorderWidth()));
				((GeneralPath)s).lineTo((float)(w - 2.0 * getBorderWidth()),(float)(h - 2.0 * (getBorderWidth())));
				((GeneralPath)s).lineTo((float)getBorderWidth() * 2.f,(float)(h - 2.0 * (getBorderWidth())));
				((GeneralPath)s).lineTo((float)getBorderWidth() * 2.f,(float)getBorderWidth() * 2.f);
				((GeneralPath)s).closePath();

				
				Shape s2;
				s2 = new GeneralPath();
				
				((GeneralPath)s2).moveTo((float)(w - getBorderWidth()), (float)(h - getBorderWidth()));
				((GeneralPath)s2).lineTo((float)(w - getBorderWidth()), (float)getBorderWidth());
				((GeneralPath)s2).lineTo((float)getBorderWidth(),(float)getBorderWidth());
				((GeneralPath)s2).lineTo((float)getBorderWidth() * 2.f, (float)getBorderWidth() * 2.f);
				((GeneralPath)s2).lineTo((float)(w - 2.0 * getBorderWidth()),(float)getBorderWidth() * 2.f);
				((GeneralPath)s2).lineTo((float)(w - 2.0 * getBorderWidth()),(float)(h - 2.0 * (getBorderWidth())));

				((GeneralPath)s2).closePath();

				
				ops.add(new ColorSetRgbOp(rgb, null, false));
				ops.add(new PathPaintOp(new GeneralPath(s), "f", null));

				ops.add(new ColorSetRgbOp(rgb1, null, false));
				ops.add(new PathPaintOp(new GeneralPath(s2), "f", null));
				
			}
			
			if (getBorderColor() != null) {
				float[] rgb = {getBorderColor().getRed() / 255f, getBorderColor().getGreen() / 255f, getBorderColor().getBlue() / 255f};
				ops.add(new ColorSetRgbOp(rgb, null, true));

				// The width operator is only emitted when the width differs from 1.
				if (getBorderWidth() != 1)
					ops.add(new LineWidthOp((float)getBorderWidth()));
				
				Shape s = null;

				// Create the shape that defines the border --------------------------------------------

				if (getBorderStyle() == 'D') {
					// The default dash {3} is stored on the annotation, so later calls reuse it.
					if (getBorderDash() == null)
						setBorderDash(new float[] { 3 });
					ops.add(new DashOperator(getBorderDash(), 0.0f));
				}

				if (getBorderStyle() == 'U') {
					// Underline style strokes one line across the full width at y equal to half
					// the border width.
					s = new GeneralPath(new Line2D.Double(0, getBorderWidth() / 2.0, w, getBorderWidth() / 2.0));
				} else {
					// Inset by half the border width so a stroke of that width stays inside the
					// box: with w=100, h=20, border 2 the rectangle is (1,1) sized 98x18.
					s = new GeneralPath(new Rectangle2D.Double(getBorderWidth() / 2.0, getBorderWidth() / 2.0, w - getBorderWidth(),
							h - getBorderWidth()));
				}

				ops.add(new PathPaintOp(new GeneralPath(s), "s", null));
			}
		}
			
		return ops;
	}
}
