package com.solvalio.pdf.annotation;

import com.solvalio.page.NamedDestinations;
import com.solvalio.pdf.graphics.resources.FontContext;
import com.solvalio.logging.Log;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annot.Annotatable2;
import com.solvalio.pdf.annot.ui.ButtonWidget;
import com.solvalio.pdf.annot.ui.StateHolder;
import com.solvalio.pdf.content.GraphicsRenderer;
import com.solvalio.pdf.content.ops.ClipRectOperator;
import com.solvalio.pdf.content.ops.ColorSetRgbOp;
import com.solvalio.pdf.content.ops.DashOperator;
import com.solvalio.pdf.content.ops.FontOperator;
import com.solvalio.pdf.content.ops.LineWidthOp;
import com.solvalio.pdf.content.ops.Operator;
import com.solvalio.pdf.content.ops.PathPaintOp;
import com.solvalio.pdf.content.ops.RestoreStateOp;
import com.solvalio.pdf.content.ops.TextEndOp;
import com.solvalio.pdf.content.ops.SaveStateOperator;
import com.solvalio.pdf.content.ops.TextBeginOp;
import com.solvalio.pdf.content.ops.TextPositionOperator;
import com.solvalio.pdf.content.ops.TextShowOperator;
import com.solvalio.pdf.forms.FormField;
import com.solvalio.pdf.graphics.resources.FontCache;
import com.solvalio.pdf.objects.ContentStream;
import com.solvalio.pdf.objects.PDFDictionary;
import com.solvalio.pdf.objects.PDFName;
import com.solvalio.pdf.objects.PDFNumber;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfInteger;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.stream.AffineTransformPair;
import com.solvalio.pdf.stream.ObjectUtils;
import com.solvalio.cmap.BaseFontObject;
import com.solvalio.page.FormXObject;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Base class for the button field types.
 */
public abstract class AbstractButtonField extends FormWidget implements Annotatable2 {
	/**
	 * Cached state name.
	 */
	protected String stateName;

	/**
	 * Create the base button field.
	 * 
	 * @param borderWidth
	 *            border width.
	 * @param field
	 *            the parent field.
	 * @param fontCache
	 *            the font cache.
	 */
	public AbstractButtonField(double borderWidth, FormField field, FontCache fontCache) {
		super(borderWidth, field, fontCache);
	}

	/**
	 * Returns the state name.
	 * 
	 * @return the state name.
	 */
	public String getStateName() {
		return stateName;
	}

	/**
	 * Sets the state name.
	 * 
	 * @param stateName
	 *            the state name.
	 */
	public void setStateName(String stateName) {
		// fall back to the default state name when none is given, so the
		// state is always one of the states.
		if (ObjectUtils.isNull(stateName)) {
			stateName = defaultStateName();
		}
		try {
			if (dictionary != null) {
				PDFDictionary apDict = (PDFDictionary) dictionary.get("AP");
				if (apDict != null) {
					// to update the appearance state dictionary swap the old
					// state name with the new state name.
					PdfObject nDict = apDict.get("N");
					if (nDict != null && nDict instanceof PDFDictionary) {
						PDFDictionary apNStatesDict = (PDFDictionary) nDict;
						// move the entry to the new name
						apNStatesDict.put(stateName, apNStatesDict.getObject(this.stateName));
						apNStatesDict.remove(this.stateName);
					}
					PdfObject dDict = apDict.get("D");
					if (dDict != null && dDict instanceof PDFDictionary) {
						PDFDictionary apDStatesDict = (PDFDictionary) dDict;
						// move the entry to the new name
						apDStatesDict.put(stateName, apDStatesDict.getObject(this.stateName));
						apDStatesDict.remove(this.stateName);
					}
				}
			}
		} catch (Exception e) {
		}

		StateHolder comp = getAppearance();
		if (comp != null) {
			Hashtable<String, FormXObject> nStates = (Hashtable<String, FormXObject>) comp.getFirst();
			// The cached appearance is moved to the new key only if one existed under the old
			// name.
			FormXObject onState = nStates.remove(this.stateName);
			if (onState != null) {
				nStates.put(stateName, onState);
			}

			Hashtable<String, FormXObject> dStates = (Hashtable<String, FormXObject>) comp.getThird();
			FormXObject offState = dStates.remove(this.stateName);
			if (offState != null) {
				dStates.put(stateName, offState);
			}
		}

		// change the cached states name.
		this.stateName = stateName;

		// only switch the appearance state when the button is not off
		if (!ObjectUtils.equals(getAppearanceState(), "Off")) {
			setAppearanceState(this.stateName);
		}

		((ButtonWidget) getComponent()).setCaption(this.stateName);
	}

	/**
	 * Default state name used for this kind of button.
	 */
	protected abstract String defaultStateName();

	/**
	 * Paint the field with the given graphics context.
	 * 
	 * @param g
	 *            the graphics context that is being painted to.
	 */
	public void paint(Graphics g) {
		FormXObject stateToRender = null;

		ButtonWidget ip = (ButtonWidget) getComponent();
		if (getAppearance() != null) {
			Object state;
			// Pressed takes precedence over hovered, which takes precedence over the normal
			// appearance.
			if (ip != null && ip.isPressed()) {
				state = getAppearance().getThird();
			} else if (ip != null && ip.isHovered()) {
				state = getAppearance().getSecond();
			} else {
				state = getAppearance().getFirst();
			}

			if (state instanceof FormXObject) {
				stateToRender = (FormXObject) state;
			} else if (state instanceof Hashtable && getAppearanceState() != null) {
				stateToRender = (FormXObject) ((Hashtable<?, ?>) state).get(getAppearanceState());
			}

			if (stateToRender != null) {
				stateToRender.paintInRect(new GraphicsRenderer((Graphics2D) g), bounds);
			}

			if (ip != null && ip.hasFocus()) {

				Graphics2D g2d = (Graphics2D) g;
				Stroke oldStroke = g2d.getStroke();

				float[] dashArray = { 0.25f, 0.5f, 0.25f, 0.5f };
				BasicStroke dashed = new BasicStroke(0.25f, 1, 0, 1, dashArray, 0);

				g2d.setStroke(dashed);
				g2d.setColor(getBorderColor());

				// The focus rectangle lies 2 units outside the bounds, so the clip is cleared
				// while it is drawn and restored afterwards.
				Rectangle2D.Double border = new Rectangle2D.Double(-2, -2, bounds.width + 4, bounds.height + 4);

				Shape oldClip = g2d.getClip();
				g2d.setClip(null);
				g2d.draw(border);
				g2d.setStroke(oldStroke);
				g2d.setClip(oldClip);
			}
		}
	}

	/**
	 * This method initializes a form field of the same type from the PDF
	 * Dictionary
	 * 
	 * @param d
	 *            Dictionary
	 * @throws PDFException
	 */
	protected void loadFromDictionary(PDFDictionary d, FontContext resources, NamedDestinations pageContext,
			double unscaledHeight) throws PDFException {
		// May be null when there is no normal state dictionary or it only holds "Off".
		this.stateName = findOnStateName(d);

		PDFDictionary apDict = (PDFDictionary) d.get("AP");

		// Without an appearance dictionary the default state name is used and the appearance
		// streams are generated.
		if (apDict == null) {
			this.stateName = defaultStateName();
			updateAppearance();
		}
	}

	/**
	 * Find the first state other than Off from the list of states from the
	 * given dictionary.
	 * 
	 * @param dictionary
	 *            dictionary to look for states.
	 * @return the first found state name. null is possible.
	 * @throws PDFException
	 */
	protected static String findOnStateName(PDFDictionary dictionary) throws PDFException {
		if (dictionary != null) {
			PDFDictionary apDict = (PDFDictionary) dictionary.get("AP");
			if (apDict != null) {
				PdfObject nDict = apDict.get("N");
				if (nDict != null && nDict instanceof PDFDictionary) {
					PDFDictionary nStatesDict = (PDFDictionary) nDict;
					// Enumeration order decides which name wins when several non-Off states exist.
					for (Enumeration<Object> e = nStatesDict.keys(); e.hasMoreElements();) {
						String offState = (String) e.nextElement();
						if (!ObjectUtils.equalsText(offState, "Off")) {
							return offState;
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * Update the default appearance with the font resources.
	 */
	protected void updateNormalAppearance() {
		try {
			PDFDictionary apDict = (PDFDictionary) getDictionary().get("AP");
			if (apDict == null) {
				apDict = new PDFDictionary();
				getDictionary().put("AP", apDict);
			}
			PdfObject nDict = apDict.get("N");
			if (nDict != null && nDict instanceof PDFDictionary) {
				PdfObject on = ((PDFDictionary) nDict).get(getStateName());
				if (on != null && on instanceof PdfStream) {
					setFontResources((PdfStream) on);
				}
			}

			PdfObject dDict = apDict.get("D");
			if (dDict != null && dDict instanceof PDFDictionary) {
				PdfObject on = ((PDFDictionary) dDict).get(getStateName());
				if (on != null && on instanceof PdfStream) {
					setFontResources((PdfStream) on);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Update the appearance stream from the bounds of the button.
	 * 
	 */
	public void updateAppearance() {
		try {
			AffineTransformPair transform = ObjectUtils.createTransform(Math.toRadians(getRotation()), getBounds());

			// create the off and on border ops separately
			Vector<Operator> offBorderOps = createBorderOps(Math.abs(transform.bounds.getX()),
					Math.abs(transform.bounds.getY()), false);
			Vector<Operator> onBorderOps = createBorderOps(Math.abs(transform.bounds.getX()),
					Math.abs(transform.bounds.getY()), true);
			Vector<Operator> captionOps = createCaptionOps(Math.abs(transform.bounds.getX()),
					Math.abs(transform.bounds.getY()));

			// write out the appearance state
			writeAppearanceStreams(dictionary, offBorderOps, onBorderOps, captionOps);

			// update the cached on and off.
			updateCachedOps(offBorderOps, onBorderOps, captionOps);
		} catch (Exception e) {
			if (Log.isDebugEnabled()) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * This method creates the visual representation of the button as ops.
	 * 
	 * @param width
	 *            The width of the button
	 * @param height
	 *            The height of the button
	 * @param onState
	 *            If true, the on state of the button will be used.
	 * @return The Vector of ops for the painting these objects
	 * @throws PDFException
	 */
	protected Vector<Operator> createBorderOps(double width, double height, boolean onState) throws PDFException {
		Vector<Operator> ops = new Vector<Operator>();

		if (getBackgroundColor() != null || onState) {
			// if background color is null and we are in onState then
			// use white background color.
			Color c = getBackgroundColor() == null ? Color.white : getBackgroundColor();

			// make the background darker when in onState.
			c = onState && getBorderStyle() != 'B' && getBorderStyle() != 'U' ? c.darker()
					: c;

			float[] fcomps = { c.getRed() / 255f, c.getGreen() / 255f, c.getBlue() / 255f };
			ops.add(new ColorSetRgbOp(fcomps, null, false));

			GeneralPath gp = new GeneralPath(new Rectangle2D.Double(0, 0, width, height));
			ops.add(new PathPaintOp(gp, "f", null));
		}

		if (getBorderWidth() > 0d) {
			if (getBorderStyle() == 'B' || getBorderStyle() == 'I') // Beveled
			{

				// get the shadow color for un-pressed state.
				boolean light = getBorderStyle() == 'B' ? true : false;
				Color shadowColor = light ? Color.white : Color.gray;

				// get the shadow color for pressed status.
				if (onState) {
					shadowColor = getBackgroundColor() == null ? Color.gray.brighter()
							: getBackgroundColor().darker();
					shadowColor = light ? shadowColor : Color.black;
				}
				float[] downColor = { shadowColor.getRed() / 255f, shadowColor.getGreen() / 255f,
						shadowColor.getBlue() / 255f };

				// get the highlight color for un-pressed state.
				shadowColor = light && getBackgroundColor() != null ? getBackgroundColor().darker() : Color.gray
						.brighter();

				// get the highlight color for pressed status.
				if (onState)
					shadowColor = Color.white;
				float[] upColor = { shadowColor.getRed() / 255f, shadowColor.getGreen() / 255f,
						shadowColor.getBlue() / 255f };

				// The left and top edge band, bordered inside by the line at twice the border
				// width; e.g. width 2 gives an inner corner at (4, 4).
				GeneralPath downBevel = new GeneralPath();
				downBevel.moveTo((float) getBorderWidth(), (float) getBorderWidth());
				downBevel.lineTo((float) getBorderWidth(), (float) (height - getBorderWidth()));
				downBevel.lineTo((float) (width - getBorderWidth()), (float) (height - getBorderWidth()));
				downBevel.lineTo((float) (width - (2 * getBorderWidth())), (float) (height - (2 * getBorderWidth())));
				downBevel.lineTo((float)getBorderWidth()*2, (float) (height - (2 * getBorderWidth())));
				downBevel.lineTo((float)getBorderWidth()*2, (float)getBorderWidth()*2);
				downBevel.closePath();

				// The right and bottom edge band, the complement of the band above.
				GeneralPath upBevel = new GeneralPath();
				upBevel.moveTo((float) (width - getBorderWidth()), (float) (height - getBorderWidth()));
				upBevel.lineTo((float) (width - getBorderWidth()), (float) getBorderWidth());
				upBevel.lineTo((float) getBorderWidth(), (float) getBorderWidth());
				upBevel.lineTo((float)getBorderWidth()*2, (float)getBorderWidth()*2);
				upBevel.lineTo((float) (width - (2 * getBorderWidth())), (float)getBorderWidth()*2);
				upBevel.lineTo((float) (width - (2 * getBorderWidth())), (float) (height - (2 * getBorderWidth())));
				upBevel.closePath();

				ops.add(new ColorSetRgbOp(downColor, null, false));
				ops.add(new PathPaintOp(downBevel, "f", null));

				ops.add(new ColorSetRgbOp(upColor, null, false));
				ops.add(new PathPaintOp(upBevel, "f", null));
			}

			if (getBorderColor() != null) {
				float[] downColor = { getBorderColor().getRed() / 255f, getBorderColor().getGreen() / 255f,
						getBorderColor().getBlue() / 255f };
				ops.add(new ColorSetRgbOp(downColor, null, true));

				// A width of 1 is the default line width, so no operator is written for it.
				if (getBorderWidth() != 1) {
					ops.add(new LineWidthOp((float) getBorderWidth()));
				}

				if (getBorderStyle() == 'D') {
					// A dashed style with no dash array gets a dash of 3 and stores it on the
					// field.
					if (getBorderDash() == null) // If D but no dash, then just
													// use default
						setBorderDash(new float[] { 3 });
					ops.add(new DashOperator(getBorderDash(), 0.0f));
				}

				GeneralPath path = null;
				if (getBorderStyle() == 'U') {
					// Underline draws a single line at half the border width from the bottom edge.
					path = new GeneralPath(new Line2D.Double(0, getBorderWidth() / 2, width, getBorderWidth() / 2));
				} else {

					// The rectangle is inset by half the border width so the whole stroke stays
					// inside the box; e.g. width 2 on 20x10 strokes a 18x8 rectangle at (1, 1).
					path = new GeneralPath(new Rectangle2D.Double(getBorderWidth() / 2, getBorderWidth() / 2, width
							- (getBorderWidth()), height - (getBorderWidth())));
				}

				ops.add(new PathPaintOp(path, "s", null));
			}
		}
		return ops;
	}

	/**
	 * Generate the caption drawing ops.
	 * 
	 * @param width
	 *            The width of the button
	 * @param height
	 *            The height of the button
	 * @return The Vector of ops for the painting these objects
	 * @throws PDFException
	 */
	protected Vector<Operator> createCaptionOps(double width, double height) throws PDFException {
		Vector<Operator> ops = new Vector<Operator>();
		ops.add(new SaveStateOperator());
		ops.add(new ClipRectOperator((new Rectangle2D.Double(0, 0, width, height))));
		// create the text op

		ops.add(new TextBeginOp());
		// A font size of 0 means auto size: 62% of the smaller of height and width, e.g. a 20x30
		// field gets 12.4.
		if (getTextAppearance().getFontSize() == 0f) {
			// auto size: derive the font size from the field bounds
			applyFontSize((float) Math.min(getBounds().getHeight() * .62, getBounds().getWidth() * .62));
		}
		ops.add(new FontOperator(getTextStyle(), getTextAppearance().getFontName()));
		ops.add(new ColorSetRgbOp(getTextAppearance().getColorComponents(), getTextAppearance().getColorSpace(), false));
		BaseFontObject font = getTextStyle();

		// center the caption vertically
		double y = (height - font.getAscent() + font.getDescent()) / 2;

		String s = getCaption();

		// the caption "8" is drawn as "5"
		if (ObjectUtils.equalsText(getCaption(), "8")) {
			s = "5";
		}
		char[] bytes = encodeText(s, getTextStyle());

		// Horizontal centring uses only the width of the first caption character; an empty
		// caption starts at the centre.
		double x = (getCaption() == null || getCaption().length() == 0) ? width / 2
				: (width - font.getCharWidth(getCaption().charAt(0))) / 2;
		ops.add(new TextPositionOperator(x, y));
		if (bytes != null && bytes.length > 0) {
			ops.add(new TextShowOperator(bytes, null));
		}

		ops.add(new TextEndOp());
		ops.add(new RestoreStateOp());
		return ops;
	}

	private void writeAppearanceStreams(PDFDictionary wrapper, Vector<Operator> offAppsOps, Vector<Operator> onAppOps, Vector<Operator> stateAppOps)
			throws PDFException {

		if (wrapper != null) {
			PDFDictionary ap = (PDFDictionary) wrapper.get("AP");
			if (ap == null) {
				ap = new PDFDictionary();
				wrapper.put("AP", ap);
			}

			// retrieve n states.
			PDFDictionary n = (PDFDictionary) ap.get("N");
			if (n == null) {
				n = new PDFDictionary();
				ap.put("N", n);
			}
			ContentStream cs = new ContentStream();
			// The off content stream is built first and reused: the caption ops are appended to
			// the same stream below, so the on state is the off border with the caption drawn over
			// it.
			for (int i = 0; i < offAppsOps.size(); i++) {
				offAppsOps.get(i).write(cs);
			}

			AffineTransformPair transform = ObjectUtils.createTransform(Math.toRadians(getRotation()), getBounds());

			// construct the boundary box and matrix arrays.
			PdfArray bbox = new PdfArray();
			bbox.addElement(new PDFNumber(0));
			bbox.addElement(new PDFNumber(0));
			bbox.addElement(new PDFNumber(Math.abs(transform.bounds.getX())));
			bbox.addElement(new PDFNumber(Math.abs(transform.bounds.getY())));

			PdfArray matrix = new PdfArray();
			matrix.addElement(new PDFNumber(transform.matrix.getScaleX()));
			matrix.addElement(new PDFNumber(transform.matrix.getShearY()));
			matrix.addElement(new PDFNumber(transform.matrix.getShearX()));
			matrix.addElement(new PDFNumber(transform.matrix.getScaleY()));
			matrix.addElement(new PDFNumber(transform.matrix.getTranslateX()));
			matrix.addElement(new PDFNumber(transform.matrix.getTranslateY()));

			PdfObject off = n.get("Off");
			// An off stream is only created when there are border ops; with no background, no
			// border and not pressed there is nothing to draw.
			if (off == null && offAppsOps.size() > 0) {
				off = createFormStream();
				n.add("Off", off);
			}

			if (off instanceof PdfStream) {

				// remove appearance stream if no ops
				if (offAppsOps.size() == 0) {
					n.remove("Off");
				} else {
					PdfStream formStream = (PdfStream) off;

					formStream.put("BBox", bbox.copy());
					formStream.put("Matrix", matrix.copy());
					formStream.setDeflatedData(cs.getDecodedBytes());
				}
			}

			// the on state draws the caption over the off border
			for (int i = 0; i < stateAppOps.size(); i++) {
				stateAppOps.get(i).write(cs);
			}

			PdfObject on = n.get(getStateName());
			if (on == null) {
				on = createFormStream();
				n.add(getStateName(), on);
			}

			if (on instanceof PdfStream) {
				PdfStream formStream = (PdfStream) on;
				formStream.put("BBox", bbox.copy());
				formStream.put("Matrix", matrix.copy());
				formStream.setDeflatedData(cs.getDecodedBytes());
				PDFDictionary res = (PDFDictionary) formStream.get("Resources");
				// Font resources are attached only when the stream has none, so the caption's font
				// can be resolved when the stream is read.
				if (res == null || res.get("Font") == null) {
					updateNormalAppearance();
				}
			}

			// retrieve d states.
			PDFDictionary d = (PDFDictionary) ap.get("D");
			if (d == null) {
				d = new PDFDictionary();
				ap.put("D", d);
			}

			// A fresh stream for the down states, so the normal-state caption is not carried into
			// the down off appearance.
			cs = new ContentStream();
			for (int i = 0; i < onAppOps.size(); i++) {
				onAppOps.get(i).write(cs);
			}

			off = d.get("Off");
			if (off == null) {
				off = createFormStream();
				d.add("Off", off);
			}

			if (off instanceof PdfStream) {
				PdfStream formStream = (PdfStream) off;

				formStream.put("BBox", bbox.copy());
				formStream.put("Matrix", matrix.copy());
				formStream.setDeflatedData(cs.getDecodedBytes());
			}

			// Appended after the down off bytes are taken, so the down on state is the pressed
			// border plus the caption.
			for (int i = 0; i < stateAppOps.size(); i++) {
				stateAppOps.get(i).write(cs);
			}

			on = d.get(getStateName());
			if (on == null) {
				on = createFormStream();
				d.add(getStateName(), on);
			}

			if (on instanceof PdfStream) {
				PdfStream formStream = (PdfStream) on;
				formStream.put("BBox", bbox.copy());
				formStream.put("Matrix", matrix.copy());
				formStream.setDeflatedData(cs.getDecodedBytes());
				PDFDictionary rDictionary = (PDFDictionary) formStream.get("Resources");
				if (rDictionary == null || rDictionary.get("Font") == null) {
					updateNormalAppearance();
				}
			}

		}
	}

	protected PdfStream createFormStream() {
		PdfStream formStream = new PdfStream();
		formStream.put("FormType", new PdfInteger(1));
		formStream.put("Subtype", new PDFName("Form"));
		formStream.put("Type", new PDFName("XObject"));
		return formStream;
	}

	/**
	 * Update the on and off cached on.
	 */
	private void updateCachedOps(Vector<Operator> offAppsOps, Vector<Operator> onAppOps, Vector<Operator> stateAppOps) {
		StateHolder comp = getAppearance();
		if (comp != null) {
			Hashtable<String, FormXObject> nStates = (Hashtable<String, FormXObject>) comp.getFirst();
			FormXObject offState = nStates.get("Off");
			// With no cached off state but border ops to draw, the whole appearance is reloaded
			// from the dictionary rather than patched.
			if (offState == null && offAppsOps.size() > 0) {
				try {
					setAppearance(AnnotationUtils.loadAppearance(getAppearanceDictionary(), getPdfDocument(), null));
					setDirty(false);
					return;
				} catch (Exception e) {
					if (Log.isDebugEnabled()) {
						e.printStackTrace();
					}
				}
			}

			FormXObject fxObj = null;
			if (offState != null) {

				Vector<Operator> fxOps = offState.getOperations();
				if (fxOps == null) {
					fxOps = new Vector<Operator>();
				}
				fxOps.clear();

				// The off state's ops are replaced in place with the off border ops.
				ObjectUtils.addAll(fxOps, offAppsOps, 0);
			}

			fxObj = nStates.get(getStateName());
			// The cached on states must exist here; a missing entry throws.
			Vector<Operator> fxOps = fxObj.getOperations();
			if (fxOps == null) {
				fxOps = new Vector<Operator>();
			}
			fxOps.clear();
			ObjectUtils.addAll(fxOps, offAppsOps, 0);
			// The caption ops go after the border ops, matching the order written to the stream.
			ObjectUtils.addAll(fxOps, stateAppOps, offAppsOps.size());

			// Down State
			Hashtable<String, FormXObject> dStates = (Hashtable<String, FormXObject>) comp.getThird();
			offState = dStates.get("Off");
			fxOps = offState.getOperations();
			if (fxOps == null) {
				fxOps = new Vector<Operator>();
			}
			fxOps.clear();
			ObjectUtils.addAll(fxOps, onAppOps, 0);
			fxObj = dStates.get(getStateName());
			fxOps = fxObj.getOperations();
			if (fxOps == null) {
				fxOps = new Vector<Operator>();
			}
			fxOps.clear();
			ObjectUtils.addAll(fxOps, onAppOps, 0);
			ObjectUtils.addAll(fxOps, stateAppOps, onAppOps.size());

		} else {
			try {
				setAppearance(AnnotationUtils.loadAppearance(getAppearanceDictionary(), getPdfDocument(), null));
				setDirty(false);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * @return the value the field takes when this button is on: its on state name
	 */
	public String getExportValue() {
		return getStateName();
	}

	public void setExportValue(String value) {
		setStateName(value);
	}
}
