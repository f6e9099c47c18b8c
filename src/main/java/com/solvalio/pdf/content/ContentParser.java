/*
 * Turns a content stream into a flat Vector of operator objects. The protected hooks below are
 * called while the inherited processContentStream reads the stream, and each appends its operator
 * in stream order, so the list replays the content in sequence. Paths, text shows, forms and
 * images also capture the optionalContent state in force when they are parsed. The fill and stroke
 * colour spaces are tracked here because pattern colours set later need them. A gs command is
 * expanded into a marker followed by one operator for each entry it recognises. Call parse first,
 * then getOperators.
 */
package com.solvalio.pdf.content;

import com.solvalio.cmap.BaseFontObject;
import com.solvalio.image2.ImageDecoder;
import com.solvalio.logging.Log;
import com.solvalio.page.FormXObject;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.content.ops.AlphaOp;
import com.solvalio.pdf.content.ops.BlendModeOp;
import com.solvalio.pdf.content.ops.CharSpacingOp;
import com.solvalio.pdf.content.ops.CharWidthOperator;
import com.solvalio.pdf.content.ops.ClipRectOperator;
import com.solvalio.pdf.content.ops.ColorSetOp;
import com.solvalio.pdf.content.ops.ColorSetPattern;
import com.solvalio.pdf.content.ops.ColorSetRgbOp;
import com.solvalio.pdf.content.ops.ColorSpaceOp;
import com.solvalio.pdf.content.ops.ConcatMatrixOp;
import com.solvalio.pdf.content.ops.DashOperator;
import com.solvalio.pdf.content.ops.ExtGStateOp;
import com.solvalio.pdf.content.ops.FontOperator;
import com.solvalio.pdf.content.ops.FormOp;
import com.solvalio.pdf.content.ops.HorizScaleOp;
import com.solvalio.pdf.content.ops.ImageOp;
import com.solvalio.pdf.content.ops.LeadingOp;
import com.solvalio.pdf.content.ops.LineCapOp;
import com.solvalio.pdf.content.ops.LineJoinOp;
import com.solvalio.pdf.content.ops.LineWidthOp;
import com.solvalio.pdf.content.ops.MarkedBeginOp;
import com.solvalio.pdf.content.ops.MarkedEndOp;
import com.solvalio.pdf.content.ops.MiterLimitOp;
import com.solvalio.pdf.content.ops.PathPaintOp;
import com.solvalio.pdf.content.ops.RenderModeOp;
import com.solvalio.pdf.content.ops.RenderingIntentOp;
import com.solvalio.pdf.content.ops.RestoreStateOp;
import com.solvalio.pdf.content.ops.RiseOp;
import com.solvalio.pdf.content.ops.SaveStateOperator;
import com.solvalio.pdf.content.ops.ShadingOp;
import com.solvalio.pdf.content.ops.SoftMaskOp;
import com.solvalio.pdf.content.ops.TextArrayOp;
import com.solvalio.pdf.content.ops.TextBeginOp;
import com.solvalio.pdf.content.ops.TextEndOp;
import com.solvalio.pdf.content.ops.TextLineOp;
import com.solvalio.pdf.content.ops.TextMatrixOperator;
import com.solvalio.pdf.content.ops.TextMoveOp;
import com.solvalio.pdf.content.ops.TextNewlineOp;
import com.solvalio.pdf.content.ops.TextPositionOperator;
import com.solvalio.pdf.content.ops.TextShowOperator;
import com.solvalio.pdf.content.ops.TextStringOp;
import com.solvalio.pdf.content.ops.WordSpacingValueOp;
import com.solvalio.pdf.content.ops.XObjectOp;
import com.solvalio.pdf.graphics.resources.FontCache;
import com.solvalio.pdf.graphics.resources.FontContext;
import com.solvalio.pdf.objects.PDFDictionary;
import com.solvalio.pdf.objects.PDFName;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.stream.ObjectUtils;
import com.solvalio.pdf.stream.PeekInputStream;
import com.solvalio.pdf.transparency.SoftMask;
import com.solvalio.render.colorspace.ColorSpace2;
import com.solvalio.render.colorspace.PatternColorSpace;
import com.solvalio.shading.patch.TilingPattern;

import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Stack;
import java.util.Vector;

/**
 * Parses a content stream (page, form, pattern or Type 3 glyph) into the Vector of operators
 * that Operator.render draws. Drawing operators inside optional content carry its condition.
 */
public class ContentParser extends ContentStreamProcessor {
	/**
	 * getOperators returns this same Vector, not a copy.
	 */
	private Vector operators = new Vector();
	/**
	 * Current non-stroking and stroking colour spaces, updated by setColorSpace and
	 * setColorWithSpace and read by both pattern colour hooks; each is null until a space is set.
	 */
	private ColorSpace2 fillSpace;
	private ColorSpace2 strokeSpace;

	/**
	 * @param dictionary the page, form, pattern or font the content belongs to
	 */
	public ContentParser(FontContext resources, FontCache fontCache, PDFDictionary dictionary) {
		// The superclass keeps resources and fontCache, which applyExtGState and createSoftMask
		// later read as inherited fields.
		super(resources, fontCache);
	}

	public void parse(InputStream in) throws PDFException {
		// A PeekInputStream is reused as it is; any other stream is wrapped in one.
		processContentStream(in instanceof PeekInputStream ? (PeekInputStream) in : new PeekInputStream(in));
	}

	public Vector getOperators() {
		return operators;
	}

	protected void beginMarkedContent(PDFName markedContent) {
		operators.add(new MarkedBeginOp(markedContent.getValue()));
	}

	protected void beginMarkedContentWithProperties(PDFName markedContent, PdfObject object) {
		// Same marker as the name-only form, but it also carries the property object.
		operators.add(new MarkedBeginOp(markedContent.getValue(), object));
	}

	protected void endMarkedContent() {
		operators.add(new MarkedEndOp());
	}

	protected void beginText() {
		operators.add(new TextBeginOp());
	}

	protected void endText() {
		operators.add(new TextEndOp());
	}

	/**
	 * W and W*: the path is copied, since painting it next may change its winding rule.
	 */
	protected void fillPath(GeneralPath path) {
		operators.add(new ClipRectOperator(new GeneralPath(path)));
	}

	protected void paintPath(GeneralPath path, String operator) throws PDFException {
		// The path is stored without a copy, along with the operator string that says how to paint
		// it.
		operators.add(new PathPaintOp(path, operator, optionalContent));
	}

	protected void transformCtm(AffineTransform transform) {
		operators.add(new ConcatMatrixOp(transform));
	}

	protected void saveGraphicsState() {
		operators.add(new SaveStateOperator());
	}

	protected void restoreGraphicsState() {
		operators.add(new RestoreStateOp());
	}

	protected void showText(char[] bytes) {
		// Every text-showing hook records the current optionalContent, so hidden content can be
		// skipped per operator.
		operators.add(new TextShowOperator(bytes, optionalContent));
	}

	protected void showTextArray(PdfArray displacements) {
		operators.add(new TextArrayOp(displacements, optionalContent));
	}

	protected void showTextNextLine(char[] bytes) {
		operators.add(new TextLineOp(bytes, optionalContent));
	}

	protected void showTextAtOffset(double wordSpacing, double charSpacing, char[] bytes) {
		operators.add(new TextStringOp(wordSpacing, charSpacing, bytes, optionalContent));
	}

	protected void moveTextPosition(double dx, double dy) {
		operators.add(new TextPositionOperator(dx, dy));
	}

	protected void moveTextPositionLeading(double dx, double dy) {
		operators.add(new TextMoveOp(dx, dy));
	}

	protected void nextLine() {
		operators.add(new TextNewlineOp());
	}

	protected void setTextMatrix(AffineTransform textMatrix) {
		operators.add(new TextMatrixOperator(textMatrix));
	}

	protected void setCharSpacing(double val) {
		operators.add(new CharSpacingOp(val));
	}

	protected void setWordSpacing(double val) {
		operators.add(new WordSpacingValueOp(val));
	}

	protected void setTextScale(double val) {
		operators.add(new HorizScaleOp(val));
	}

	protected void setTextLeadingValue(double leading) {
		operators.add(new LeadingOp(leading));
	}

	protected void setRenderMode(int val) {
		operators.add(new RenderModeOp(val));
	}

	protected void setTextRise(double rise) {
		operators.add(new RiseOp(rise));
	}

	protected void setFont(BaseFontObject fontObject, String nameValue) {
		operators.add(new FontOperator(fontObject, nameValue));
	}

	protected void setType3Width(double symbolWidth) {
		// A null bounding box marks this width-only form, unlike drawType3Glyph, which also stores
		// the glyph box.
		operators.add(new CharWidthOperator(symbolWidth, null));
	}

	protected void drawType3Glyph(double glyphWidth, Rectangle2D boundingBox) {
		operators.add(new CharWidthOperator(glyphWidth, boundingBox));
	}

	/**
	 * Do of a form XObject.
	 */
	protected void drawText(FormXObject formXObject, String nameValue) {
		// Stores the form together with its resource name and the current optional content.
		operators.add(new FormOp(formXObject, nameValue, optionalContent));
	}

	protected void drawInlineImage(ImageDecoder imageDecoder, String xObjectName, String commandStr) {
		operators.add(new ImageOp(imageDecoder, xObjectName, optionalContent));
	}

	/**
	 * PostScript XObjects are kept but not drawn.
	 */
	protected void drawPostScript(PdfStream object) {
		operators.add(new XObjectOp(object));
	}

	protected void fillShading(Painter pattern, String newName) {
		// The painter is cast to PaintColor, and any other Painter type throws ClassCastException.
		operators.add(new ShadingOp((PaintColor) pattern, newName));
	}

	protected void setLineCap(int cap) {
		operators.add(new LineCapOp(cap));
	}

	protected void setLineJoin(int join) {
		operators.add(new LineJoinOp(join));
	}

	protected void setLineWidth(float width) {
		operators.add(new LineWidthOp(width));
	}

	protected void setMiterLimit(float limit) {
		operators.add(new MiterLimitOp(limit));
	}

	protected void setDashPattern(float phase, PdfArray dashArray, boolean stroking) throws PDFException {
		// The dash array is converted to floats, with the phase passed after it.
		operators.add(new DashOperator(ObjectUtils.toFloatArray(dashArray), phase));
	}

	/**
	 * Flatness only matters to devices that flatten curves themselves: nothing to draw.
	 */
	protected void setFlatness(double flatness) {
	}

	protected void setRenderingIntent(PDFName renderingIntent) {
		operators.add(new RenderingIntentOp(renderingIntent));
	}

	protected void setColorSpace(ColorSpace2 cs, PdfObject info, boolean strokingOps) {
		// Recorded so that a later setPatternColor or setPatternColorWithComponents on the same
		// side finds the space.
		if (strokingOps)
			strokeSpace = cs;
		else
			fillSpace = cs;
		// Only a space given by name keeps that name; any other kind of info gives null.
		operators.add(new ColorSpaceOp(cs, info instanceof PDFName ? ((PDFName) info).getValue() : null, strokingOps));
	}

	protected void setColorWithSpace(float[] comps, ColorSpace2 space, boolean strokingOps, String commandStr) {
		if (strokingOps)
			strokeSpace = space;
		else
			fillSpace = space;
		operators.add(new ColorSetRgbOp(comps, space, strokingOps, commandStr));
	}

	protected void setDeviceColor(float[] comps, boolean stroking, boolean isSCN, String commandStr) {
		// Device colours leave the tracked fill and stroke spaces unchanged.
		operators.add(new ColorSetOp(comps, stroking, isSCN, commandStr));
	}

	protected void setPatternColor(Painter pattern, boolean stroking, String commandStr, String newName) {
		// Passes the tracked space for the chosen side, which is null if no space has been set on
		// that side yet.
		operators.add(new ColorSetPattern(stroking ? strokeSpace : fillSpace, (PaintColor) pattern, stroking, newName));
	}

	/**
	 * An uncoloured tiling pattern takes its colour from the components, in the underlying space
	 * of the current Pattern colour space.
	 */
	protected void setPatternColorWithComponents(TilingPattern tilingPattern, float[] floatArr, boolean stroking, String commandStr) {
		ColorSpace2 space = stroking ? strokeSpace : fillSpace;
		// The colour is set on the pattern itself and no operator is appended; if the current
		// space is not a Pattern space with a base, the components are ignored.
		if (space instanceof PatternColorSpace && ((PatternColorSpace) space).getBase() != null)
			tilingPattern.setFillTarget(new DeviceColor(((PatternColorSpace) space).getBase().toColor(floatArr)));
	}

	/**
	 * gs: each entry of the named ExtGState becomes the operator that sets it.
	 */
	protected void applyExtGState(Stack operands) throws PDFException {
		// The name operand is consumed here, and a non-name operand throws ClassCastException.
		PDFName name = (PDFName) operands.pop();
		PDFDictionary gs = resources.getExtGState(name.getValue());
		if (gs == null) {
			// A missing ExtGState is logged and skipped, with its operand already consumed and
			// nothing appended.
			Log.warn("Missing Resource: " + name.getValue());
			return;
		}
		// The marker comes before the entries it expands into.
		operators.add(new ExtGStateOp(name.getValue()));
		// Entries are handled in the dictionary's enumeration order, and unrecognised keys are
		// skipped.
		for (Enumeration e = gs.keys(); e.hasMoreElements();) {
			String key = (String) e.nextElement();
			PdfObject value = gs.getExactResolved(key);
			if (key.equals("LW")) {
				// Reuses the same hooks as the direct commands, so an entry yields the same
				// operator the command would.
				setLineWidth(ObjectUtils.toFloat(value));
			} else if (key.equals("LC")) {
				setLineCap(ObjectUtils.toInt(value));
			} else if (key.equals("LJ")) {
				setLineJoin(ObjectUtils.toInt(value));
			} else if (key.equals("ML")) {
				setMiterLimit(ObjectUtils.toFloat(value));
			} else if (key.equals("D") && value instanceof PdfArray) {
				PdfArray d = (PdfArray) value;
				// D has the form [dashArray phase]: element 1 gives the phase and element 0 the
				// array.
				setDashPattern(ObjectUtils.toFloat(d.getResolved(1)), (PdfArray) d.getResolved(0), false);
			} else if (key.equals("RI") && value instanceof PDFName) {
				setRenderingIntent((PDFName) value);
			} else if (key.equals("Font") && value instanceof PdfArray) {
				PdfArray f = (PdfArray) value;
				// Font has the form [fontDict size]; the font operator gets a null name because
				// the font has no resource name here.
				PdfObject fontDict = f.getResolved(0);
				if (fontDict instanceof PDFDictionary)
					setFont(fontCache.createNamedPattern((PDFDictionary) fontDict, ObjectUtils.toFloat(f.getResolved(1)), resources, null), null);
			} else if (key.equals("BM")) {
				// BM may be an array of names, and only its first entry is used, so [/Multiply
				// /Normal] gives Multiply; an empty array is not a name and adds nothing.
				PdfObject mode = value instanceof PdfArray && ((PdfArray) value).size() > 0 ? ((PdfArray) value).getResolved(0) : value;
				if (mode instanceof PDFName)
					operators.add(new BlendModeOp(((PDFName) mode).getValue()));
			} else if (key.equals("CA")) {
				// CA is the stroking alpha (true) and ca the non-stroking alpha (false).
				operators.add(new AlphaOp(ObjectUtils.toFloat(value), true));
			} else if (key.equals("ca")) {
				operators.add(new AlphaOp(ObjectUtils.toFloat(value), false));
			} else if (key.equals("SMask")) {
				// The operator is appended even when createSoftMask returns null.
				operators.add(new SoftMaskOp(createSoftMask(value)));
			}
		}
	}

	/**
	 * @return the mask of an SMask dictionary; null for /None
	 */
	private SoftMask createSoftMask(PdfObject value) throws PDFException {
		// Any non-dictionary value, such as the name None, gives null.
		if (!(value instanceof PDFDictionary))
			return null;
		PDFDictionary mask = (PDFDictionary) value;
		PdfObject group = mask.getObject("G");
		// Without a group stream under G there is no mask to draw, so the result is null.
		if (!(group instanceof PdfStream))
			return null;
		// The group is built as a form with the current resources, so its drawing operations can
		// render the mask.
		FormXObject form = fontCache.createStream((PdfStream) group, resources);
		// Only the subtype Alpha selects an alpha mask; every other subtype is treated as
		// luminosity.
		boolean luminosity = !mask.getObject("S").isNamed("Alpha");
		// The backdrop stays 0 when BC is absent or has a length other than 1, 3 or 4.
		float backdrop = 0;
		PdfObject bc = mask.getObject("BC");
		if (bc instanceof PdfArray) {
			float[] comps = ObjectUtils.toFloatArray(bc);
			// BC is reduced to one grey level: a single component is used as it is, RGB is
			// weighted so [1 0 0] gives 0.3, and CMYK gives (1 - k) times one minus the weighted
			// CMY, so [0 0 0 0] gives 1 and [0 0 0 1] gives 0.
			if (comps.length == 1)
				backdrop = comps[0];
			else if (comps.length == 3)
				backdrop = 0.3f * comps[0] + 0.59f * comps[1] + 0.11f * comps[2];
			else if (comps.length == 4)
				backdrop = (1 - comps[3]) * (1 - (0.3f * comps[0] + 0.59f * comps[1] + 0.11f * comps[2]));
		}
		// The mask keeps the form's operations, bounding box and matrix, so it can be drawn later.
		return new SoftMask(form.getOperations(), form.getBBox(), form.getMatrix(), luminosity, backdrop);
	}
}
