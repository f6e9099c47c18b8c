/*
 * Interprets a PDF content stream: processContentStream parses objects one at a time, pushes
 * operands onto a stack and, at each operator token, routes it by membership in static operator
 * sets to a handler that pops its operands and calls an abstract hook a subclass implements.
 * Arrays, dictionaries and inline-image dictionaries are rebuilt on the stack from '[', '<<' and
 * BI markers. At ID the raw image bytes are read straight from the input by a reader chosen from
 * the image's Filter. The path under construction and a copy of the CTM, saved and restored by q
 * and Q, are kept here alongside the subclass's own graphics state.
 */
package com.solvalio.pdf.content;

import com.solvalio.cmap.BaseFontObject;
import com.solvalio.image2.ImageDecoder;
import com.solvalio.image2.JpegHeaderParser;
import com.solvalio.logging.Log;
import com.solvalio.page.FormXObject;
import com.solvalio.page.LayerVisibility;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.parser.CharTypes;
import com.solvalio.pdf.parser.ObjectParser;
import com.solvalio.pdf.filter.RunLengthInputStream;
import com.solvalio.pdf.graphics.resources.ColorSpaceResolver;
import com.solvalio.pdf.graphics.resources.FontCache;
import com.solvalio.pdf.graphics.resources.FontContext;
import com.solvalio.pdf.graphics.resources.FontFactory;
import com.solvalio.pdf.objects.PDFDictionary;
import com.solvalio.pdf.objects.PDFName;
import com.solvalio.pdf.objects.PDFNumber;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfBoolean;
import com.solvalio.pdf.objects.PdfInteger;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.objects.PdfToken;
import com.solvalio.pdf.stream.ChunkedBuffer;
import com.solvalio.pdf.stream.ObjectCache;
import com.solvalio.pdf.stream.ObjectUtils;
import com.solvalio.pdf.stream.PeekInputStream;
import com.solvalio.shading.patch.ShadingFactory;
import com.solvalio.shading.patch.TilingPattern;
import com.solvalio.render.colorspace.ColorSpace2;
import com.solvalio.render.colorspace.DeviceCMYKColorSpace;
import com.solvalio.render.colorspace.DeviceGrayColorSpace;
import com.solvalio.render.colorspace.DeviceRGBColorSpace;

import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.IllegalPathStateException;
import java.awt.geom.Rectangle2D;
import java.io.EOFException;
import java.io.IOException;
import java.util.HashSet;
import java.util.Stack;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Subclasses supply every rendering and state effect through the abstract hooks; this class
 * decodes operands and keeps only the path, the CTM copy and the optional-content state.
 */
public abstract class ContentStreamProcessor {
	/**
	 * Resource lookups for fonts, patterns, shadings, XObjects and properties named by operators.
	 */
	protected FontContext resources;
	/**
	 * Source of fonts, patterns, images and form streams, and of the caches handed to
	 * optional-content objects.
	 */
	protected FontCache fontCache;
	/**
	 * Path under construction; null until the first construction operator, and reset to null after
	 * any paint operator other than W or W*.
	 */
	private GeneralPath currentPath;
	/**
	 * Set by a BDC with the OC tag and cleared by every EMC, so only the latest OC section is
	 * held, with no nesting.
	 */
	protected LayerVisibility optionalContent;
	/**
	 * Passed to every ColorSpaceResolver.resolveCached call here and to inline image creation.
	 */
	protected ObjectCache colorCache = new ObjectCache();

	/**
	 * This stack is used in save/restore state operations to temporarily store the CTM.
	 */
	private Stack graphicsStack = new Stack();

	/**
	 * Updated by cm in step with transformCtm; it is the transform handed to shadings built for
	 * sh.
	 */
	protected AffineTransform ctm = new AffineTransform();

	/**
	 * Operators routed to applyColorOperator; public so other code can test membership.
	 */
	public static final HashSet colorOperators = new HashSet();

	static {
		colorOperators.add("cs");
		colorOperators.add("CS");

		colorOperators.add("sc");
		colorOperators.add("scn");
		colorOperators.add("SC");
		colorOperators.add("SCN");

		colorOperators.add("g");
		colorOperators.add("G");
		colorOperators.add("rg");
		colorOperators.add("RG");
		colorOperators.add("k");
		colorOperators.add("K");
	}

	/**
	 * These sets are filled in the later static block and share no operator, so dispatchOperator's
	 * check order does not change where an operator goes.
	 */
	private static final HashSet pathPaintOperators;
	private static final HashSet pathConstructOperators;
	private static final HashSet stateOperators;
	private static final HashSet type3Operators;
	private static final HashSet textOperators;
	private static final HashSet xobjectOperators;
	private static final HashSet markedContentOperators;

	/**
	 * Abbreviated inline-image keys and the full names parseInlineImage copies their values to.
	 */
	private static final String colorSpaceKey = "CS";
	private static final String bitsPerComponentKey = "BPC";
	private static final String decodeKey = "D";
	private static final String decodeName = "decode";
	private static final String filterKey = "F";
	private static final String heightKey = "H";
	private static final String imageMaskKey = "IM";
	private static final String imageMaskName = "ImageMask";
	private static final String widthKey = "W";
	private static final String decodeParmsKey = "DP";
	private static final String decodeParmsName = "DecodeParms";

	/**
	 * The hooks below are called by the operator handlers after operands are popped and converted,
	 * so each receives values in source order rather than stack order.
	 */
	protected abstract void beginMarkedContent(PDFName markedContent);

	protected abstract void beginMarkedContentWithProperties(PDFName markedContent, PdfObject object);

	protected abstract void beginText();

	/**
	 * Called for W and W* with the current path after its winding rule is set; the path is kept
	 * for the paint operator that follows.
	 */
	protected abstract void fillPath(GeneralPath path);

	protected abstract void transformCtm(AffineTransform transform);

	protected abstract void endMarkedContent();

	protected abstract void endText();

	protected abstract void showTextAtOffset(double wordSpacing, double charSpacing, char[] bytes);

	protected abstract void showTextNextLine(char[] bytes);

	protected abstract void moveTextPosition(double dx, double dy);

	protected abstract void nextLine();

	protected abstract void drawText(FormXObject formXObject, String nameValue);

	/**
	 * Called with a null name and command "ID" for inline images, and with the resource name and
	 * "Do" for image XObjects.
	 */
	protected abstract void drawInlineImage(ImageDecoder imageDecoder, String xObjectName, String commandStr);

	/**
	 * Receives the current path after applyFillRule for every paint operator except n, W and W*.
	 */
	protected abstract void paintPath(GeneralPath path, String operator) throws PDFException;

	protected abstract void fillShading(Painter pattern, String newName);

	protected abstract void drawPostScript(PdfStream object);

	protected abstract void saveGraphicsState();

	protected abstract void restoreGraphicsState();

	/**
	 * Called for sc, SC, scn and SCN when no pattern was resolved; the second argument is true for
	 * SC and SCN, the third is true for scn and SCN.
	 */
	protected abstract void setDeviceColor(float[] comps, boolean devicePattern, boolean isSCN, String commandStr);

	protected abstract void setColorSpace(ColorSpace2 cs, PdfObject info, boolean strokingOps);

	/**
	 * A null space is passed for rg, RG, g and G; k and K pass the DeviceCMYK instance.
	 */
	protected abstract void setColorWithSpace(float[] comps, ColorSpace2 space, boolean strokingOps, String commandStr);

	protected abstract void setDashPattern(float phase, PdfArray dashArray, boolean stroking) throws PDFException;

	protected abstract void setFlatness(double flatness);

	protected abstract void setFont(BaseFontObject fontObject, String nameValue);

	/**
	 * Called for d1 with the horizontal width and the glyph box built from its corner operands.
	 */
	protected abstract void drawType3Glyph(double glyphWidth, Rectangle2D boundingBox);

	protected abstract void setType3Width(double symbolWidth);

	protected abstract void moveTextPositionLeading(double dx, double dy);

	protected abstract void setLineCap(int cap);

	protected abstract void setLineJoin(int join);

	protected abstract void setLineWidth(float width);

	protected abstract void setMiterLimit(float limit);

	protected abstract void setPatternColor(Painter pattern, boolean stroking, String commandStr, String newName);

	protected abstract void setPatternColorWithComponents(TilingPattern tilingPattern, float[] floatArr, boolean stroking, String commandStr);

	protected abstract void setRenderingIntent(PDFName renderingIntent);

	protected abstract void setCharSpacing(double val);

	protected abstract void setTextScale(double val);

	protected abstract void setTextLeadingValue(double leading);

	protected abstract void setTextMatrix(AffineTransform textMatrix);

	protected abstract void setRenderMode(int val);

	protected abstract void setTextRise(double rise);

	protected abstract void setWordSpacing(double val);

	protected abstract void showText(char[] bytes);

	protected abstract void showTextArray(PdfArray displacements);

	/**
	 * Receives the whole operand stack; the gs name operand is left on it for the implementation
	 * to read.
	 */
	protected abstract void applyExtGState(Stack operands) throws PDFException;

	static {
		// Operator groups used by dispatchOperator; an operator found in none of them raises a
		// PDFException.
		pathPaintOperators = new HashSet();
		pathPaintOperators.add("S");
		pathPaintOperators.add("s");
		pathPaintOperators.add("F");
		pathPaintOperators.add("f");
		pathPaintOperators.add("f*");
		pathPaintOperators.add("B*");
		pathPaintOperators.add("b*");
		pathPaintOperators.add("B");
		pathPaintOperators.add("b");
		// W and W* are grouped with the paint operators because they act on the current path.
		pathPaintOperators.add("W");
		pathPaintOperators.add("W*");
		pathPaintOperators.add("n");

		pathConstructOperators = new HashSet();
		pathConstructOperators.add("m");
		pathConstructOperators.add("l");
		pathConstructOperators.add("c");
		pathConstructOperators.add("v");
		pathConstructOperators.add("y");
		pathConstructOperators.add("re");
		pathConstructOperators.add("h");

		stateOperators = new HashSet();
		stateOperators.add("Q");
		stateOperators.add("q");
		stateOperators.add("cm");
		stateOperators.add("w");
		stateOperators.add("J");
		stateOperators.add("j");
		stateOperators.add("M");
		stateOperators.add("d");
		stateOperators.add("ri");
		stateOperators.add("i");
		stateOperators.add("gs");

		type3Operators = new HashSet();
		type3Operators.add("d0");
		type3Operators.add("d1");
		type3Operators.add("BX");
		type3Operators.add("EX");
		// sh is handled in applyType3Operator with the Type 3 glyph operators.
		type3Operators.add("sh");

		textOperators = new HashSet();
		textOperators.add("BT");
		textOperators.add("ET");
		textOperators.add("Td");
		textOperators.add("TD");
		textOperators.add("Tm");
		textOperators.add("T*");
		// state
		textOperators.add("Tc");
		textOperators.add("Tw");
		textOperators.add("Tz");
		textOperators.add("TL");
		textOperators.add("Tf");
		textOperators.add("Tr");
		textOperators.add("Ts");

		// draw text
		textOperators.add("Tj");
		// ' and " both show text via next-line hooks; " also carries word and character spacing
		// operands.
		textOperators.add("'");
		textOperators.add("\"");
		textOperators.add("TJ");

		xobjectOperators = new HashSet();
		xobjectOperators.add("Do");

		markedContentOperators = new HashSet();
		markedContentOperators.add("BMC");
		markedContentOperators.add("BDC");
		markedContentOperators.add("EMC");
		markedContentOperators.add("DP");
		markedContentOperators.add("MP");
	}

	public ContentStreamProcessor(FontContext resources, FontCache cache) {
		this.resources = resources;
		this.fontCache = cache;
	}

	/**
	 * Operands sit on the stack in source order, so each branch pops coordinates last-first: for
	 * "10 20 m", y=20 is popped before x=10. A close with no path is ignored rather than creating
	 * an empty path; any other operator lazily creates one.
	 */
	private void applyPathOperator(PdfToken op, Stack operands) throws PDFException {
		if (currentPath == null) {
			if (op.matchesName("h"))
				return;
			currentPath = new GeneralPath();
		}

		try {
			if (op.matchesName("m")) {
				float y = ObjectUtils.toFloat(operands.pop());
				float x = ObjectUtils.toFloat(operands.pop());
				currentPath.moveTo(x, y);
			} else if (op.matchesName("l")) {
				float y = ObjectUtils.toFloat(operands.pop());
				float x = ObjectUtils.toFloat(operands.pop());
				currentPath.lineTo(x, y);
			} else if (op.matchesName("c")) {
				float y3 = ObjectUtils.toFloat(operands.pop());
				float x3 = ObjectUtils.toFloat(operands.pop());
				float y2 = ObjectUtils.toFloat(operands.pop());
				float x2 = ObjectUtils.toFloat(operands.pop());
				float y1 = ObjectUtils.toFloat(operands.pop());
				float x1 = ObjectUtils.toFloat(operands.pop());
				currentPath.curveTo(x1, y1, x2, y2, x3, y3);
			} else if (op.matchesName("v")) {
				float y3 = ObjectUtils.toFloat(operands.pop());
				float x3 = ObjectUtils.toFloat(operands.pop());
				float y2 = ObjectUtils.toFloat(operands.pop());
				float x2 = ObjectUtils.toFloat(operands.pop());
				// v uses the current point as the first control point: after "0 0 m", "1 1 2 2 v"
				// draws a curve with controls (0,0) and (1,1) ending at (2,2).
				currentPath.curveTo((float) currentPath.getCurrentPoint().getX(), (float) currentPath.getCurrentPoint().getY(), x2, y2, x3, y3);
			} else if (op.matchesName("y")) {
				float y3 = ObjectUtils.toFloat(operands.pop());
				float x3 = ObjectUtils.toFloat(operands.pop());
				float y1 = ObjectUtils.toFloat(operands.pop());
				float x1 = ObjectUtils.toFloat(operands.pop());
				// y repeats the end point as the second control point.
				currentPath.curveTo(x1, y1, x3, y3, x3, y3);
			} else if (op.matchesName("h")) {
				currentPath.closePath();
			} else if (op.matchesName("re")) {
				float height = ObjectUtils.toFloat(operands.pop());
				float width = ObjectUtils.toFloat(operands.pop());
				float y = ObjectUtils.toFloat(operands.pop());
				float x = ObjectUtils.toFloat(operands.pop());

				// re adds a closed subpath: "5 5 10 20 re" gives corners (5,5), (15,5), (15,25),
				// (5,25).
				currentPath.moveTo(x, y);
				currentPath.lineTo(x + width, y);
				currentPath.lineTo(x + width, y + height);
				currentPath.lineTo(x, y + height);
				currentPath.closePath();

			} else {
				throw new PDFException("Unrecognized path command: " + op.getValue());
			}
		} catch (IllegalPathStateException ex) {
			Log.warn(ex.getMessage());
		}
	}

	/**
	 * Pops back to the nearest '[' marker, inserting each item at index 0 to restore source order:
	 * stack "[ 1 2" gives [1 2]. The marker is discarded; with no marker, every remaining operand
	 * is absorbed.
	 */
	private PdfArray collectArray(Stack operands) {
		PdfArray ret = new PdfArray();
		while (operands.size() > 0) {
			PdfObject obj = (PdfObject) operands.pop();
			if (obj.matchesName("["))
				break;

			ret.insert(obj, 0);
		}
		return ret;
	}

	/**
	 * Unknown operators throw, and processContentStream decides whether that ends processing;
	 * %%EOF is accepted as a no-op.
	 */
	protected void dispatchOperator(PdfToken op, Stack operands) throws PDFException {
		String val = op.getValue();
		if (stateOperators.contains(val))
			applyStateOperator(op, operands);
		else if (pathConstructOperators.contains(val))
			applyPathOperator(op, operands);
		else if (pathPaintOperators.contains(val))
			applyPaintOperator(op, operands);
		else if (colorOperators.contains(val))
			applyColorOperator(op, operands);
		else if (textOperators.contains(val))
			applyTextOperator(op, operands);
		else if (xobjectOperators.contains(val))
			applyXObjectOperator(op, operands);
		else if (type3Operators.contains(val))
			applyType3Operator(op, operands);
		else if (markedContentOperators.contains(val))
			applyMarkedContentOperator(op, operands);
		else if (op.matchesName("%%EOF"))
			return;
		else
			throw new PDFException("Unrecognized command: " + op.getValue());
	}

	/**
	 * Pops value then key pairs back to the nearest '<<' marker. A marker in the value position
	 * ends collection normally; one in the key position ends it and drops the unpaired value; any
	 * other non-name key throws.
	 */
	private PDFDictionary collectDictionary(Stack operands) throws PDFException {
		PDFDictionary d = new PDFDictionary();

		while (operands.size() > 0) {
			PdfObject val = (PdfObject) operands.pop();

			if (val.matchesName("<<"))
				break;

			PdfObject key = (PdfObject) operands.pop();

			// For duplicate keys the first entry is kept
			if (key instanceof PDFName) {
				// Pairs are popped from the end of the source text, so the first entry seen here
				// is the last one written.
				if (d.getExactResolved(((PDFName) key).getValue()) == null) {
					d.put(((PDFName) key).getValue(), val);
				}
			} else if (key.matchesName("<<"))
				break;
			else
				throw new PDFException("Invalid dictionary entry.");

		}
		return d;
	}

	/**
	 * Copies bytes into a buffer until a terminator is found and returns it with the terminator
	 * included. When delimiterTwo is given it is matched first, as a filter end marker such as ">"
	 * or "~", after which matching switches to delimiterOne. delimiterOne ends the scan only when
	 * followed by whitespace or end of input, so an "EI" inside the data is kept.
	 */
	private ChunkedBuffer readInlineUntil(PeekInputStream pis, String delimiterOne, String delimiterTwo, boolean ignoreWhiteSpace,
	                                      boolean appendClose) throws IOException {
		boolean hadDelimiterOne = false;
		String delimiter = delimiterTwo;

		if (delimiter == null) {
			hadDelimiterOne = true;
			delimiter = delimiterOne;
		}

		int pos = 0;

		ChunkedBuffer buffer = new ChunkedBuffer(512);

		int ch = pis.read();
		while (ch != -1) {
			// Class 1 bytes are whitespace; with ignoreWhiteSpace they are neither stored nor
			// matched, leaving the match position unchanged.
			if (!ignoreWhiteSpace || CharTypes.TYPES[ch] != 1) {
				buffer.writeByte((byte) ch);

				if (ch == delimiter.charAt(pos)) {
					pos++;

					if (pos == delimiter.length()) {
						// After "~" the buffer always gets '>', whether or not the input had one;
						// an input '>' is consumed so it is not read again as data.
						if (appendClose) {
							if (pis.peek() == '>') {
								pis.read();
							}

							buffer.writeByte((byte) '>');
							appendClose = false;
						}

						if (hadDelimiterOne) {
							int next = pis.peek();
							// Byte 0 is class 1 but is excluded, so EI followed by a NUL keeps
							// scanning.
							if (next == -1 || (CharTypes.TYPES[next] == 1 && next != 0)) {
								break;
							} else {
								// Not a real terminator: restart matching, counting the current
								// byte if it could begin a new match.
								pos = ch == delimiter.charAt(0) ? 1 : 0;
							}
						} else {
							hadDelimiterOne = true;
							delimiter = delimiterOne;
							pos = 0;
						}

					}
				} else {
					pos = ch == delimiter.charAt(0) ? 1 : 0;
				}
			}
			ch = pis.read();
		}

		return buffer;
	}

	/**
	 * Operands are popped last component first and stored back into the array in source order.
	 */
	private void applyColorOperator(PdfToken op, Stack operands) throws PDFException {
		if (op.matchesName("rg") || op.matchesName("RG")) {
			float[] colorComponents = new float[3];
			// RGB components are clamped to [0,1]: "1.5 0.2 -0.1 rg" yields [1, 0.2, 0].
			colorComponents[2] = Math.max(0, Math.min(1, ObjectUtils.toFloat(operands.pop())));
			colorComponents[1] = Math.max(0, Math.min(1, ObjectUtils.toFloat(operands.pop())));
			colorComponents[0] = Math.max(0, Math.min(1, ObjectUtils.toFloat(operands.pop())));

			if (op.matchesName("rg"))
				setColorWithSpace(colorComponents, null, false, op.getValue());
			else
				setColorWithSpace(colorComponents, null, true, op.getValue());
		} else if (op.matchesName("k") || op.matchesName("K")) {
			float[] cmkyColor = new float[4];

			// CMYK components pass through unclamped.
			cmkyColor[3] = ObjectUtils.toFloat(operands.pop());
			cmkyColor[2] = ObjectUtils.toFloat(operands.pop());
			cmkyColor[1] = ObjectUtils.toFloat(operands.pop());
			cmkyColor[0] = ObjectUtils.toFloat(operands.pop());

			// True for K, selecting stroking in setColorWithSpace; k passes false.
			boolean fillOps = op.matchesName("K");

			setColorWithSpace(cmkyColor, DeviceCMYKColorSpace.getInstance(), fillOps, op.getValue());
		} else if (op.matchesName("g") || op.matchesName("G")) {
			float[] grayComp = new float[1];
			grayComp[0] = ObjectUtils.toFloat(operands.pop());

			grayComp[0] = Math.max(0, Math.min(1, grayComp[0]));

			setColorWithSpace(grayComp, null, op.matchesName("G"), op.getValue());
		} else if (op.matchesName("sc") || op.matchesName("SC") || op.matchesName("scn") || op.matchesName("SCN")) {

			PDFName colorSpaceName = null;
			// Only scn and SCN may carry a pattern name as their last operand; it is popped before
			// the numeric components are read.
			if ((op.matchesName("scn") || op.matchesName("SCN")) && operands.peek() instanceof PDFName)
				colorSpaceName = (PDFName) operands.pop();

			// All remaining operands are taken as components, bottom to top in source order, and
			// the stack is then cleared, so any earlier operands still on it count as components
			// too.
			float[] colorcomps = new float[operands.size()];
			for (int comp = 0; comp < operands.size(); comp++) {
				colorcomps[comp] = ObjectUtils.toFloat(operands.elementAt(comp));
			}

			operands.clear();

			Painter pattern = null;
			if (colorSpaceName != null) {
				PDFDictionary entry = resources.getPattern(colorSpaceName.getValue());

				if (entry != null) {
					pattern = fontCache.getFactory().getPatternCache().getPattern(entry);

					// A tiling pattern with components also receives them; the pattern is still
					// set through setPatternColor below.
					if (colorcomps.length > 0 && pattern instanceof TilingPattern) {

						if (op.matchesName("sc") || op.matchesName("scn")) {
							setPatternColorWithComponents((TilingPattern) pattern, colorcomps, false, op.getValue());
						} else {
							setPatternColorWithComponents((TilingPattern) pattern, colorcomps, true, op.getValue());
						}
					}
				}
			}

			boolean forText = op.matchesName("SCN") || op.matchesName("scn");
			boolean strokeOps = op.matchesName("SC") || op.matchesName("SCN");

			// A resolved pattern takes precedence; if the name is absent from the Pattern
			// resources, pattern stays null and the components go to setDeviceColor.
			if (pattern != null) {
				setPatternColor(pattern, strokeOps, op.getValue(), colorSpaceName.getValue());
			} else {
				setDeviceColor(colorcomps, strokeOps, forText, op.getValue());
			}
		} else if (op.matchesName("CS") || op.matchesName("cs")) {
			// The operand may be a name or an array; it is resolved against resources and
			// colorCache, and the raw operand is passed along with the result.
			PdfObject csInfo = (PdfObject) operands.pop();

			ColorSpace2 cs = ColorSpaceResolver.resolveCached(csInfo, resources, fontCache, colorCache);
			setColorSpace(cs, csInfo, op.matchesName("CS"));

		} else
			throw new PDFException("Unsupported color operation: " + op);
	}

	/**
	 * Handles Tf (name, size): a font in resources comes from fontCache.createNamedPattern; a name
	 * not in resources falls back to a standard font of that name, then to a substitute font
	 * labelled with the missing name.
	 */
	private void applyFontOperator(Stack operands) throws PDFException {
		float size = ObjectUtils.toFloat(operands.pop());
		PDFName fontName = (PDFName) operands.pop();

		PDFDictionary fontDict = resources.getFont(fontName.getValue());

		if (fontDict == null) {

			BaseFontObject font = FontFactory.getStandardFont(fontName.getValue(), size);
			if (font == null) {
				font = FontFactory.createSubstituteFont(size, "Missing Font: " + fontName, fontName.getValue());
			}

			setFont(font, fontName.getValue());
		} else {
			setFont(fontCache.createNamedPattern(fontDict, size, resources, fontName.getValue()), fontName.getValue());
		}

	}

	private void applyStateOperator(PdfToken op, Stack operands) throws PDFException {
		// q notifies the subclass first, then saves a copy of the CTM so later cm operators cannot
		// alter the saved one.
		if (op.matchesName("q")) {
			saveGraphicsState();
			graphicsStack.push(new AffineTransform(ctm));
		} else if (op.matchesName("Q")) {
			restoreGraphicsState();
			// An unmatched Q resets the CTM copy to identity instead of failing.
			if (graphicsStack.size() > 0) {
				ctm = (AffineTransform) graphicsStack.pop();
			} else {
				ctm = new AffineTransform();
			}
		} else if (op.matchesName("cm")) {
			// Six operands are popped from f back to a and form the matrix [a b c d e f].
			double mf = ObjectUtils.toDouble(operands.pop());
			double me = ObjectUtils.toDouble(operands.pop());
			double md = ObjectUtils.toDouble(operands.pop());
			double mc = ObjectUtils.toDouble(operands.pop());
			double mb = ObjectUtils.toDouble(operands.pop());
			double ma = ObjectUtils.toDouble(operands.pop());

			AffineTransform at = new AffineTransform(ma, mb, mc, md, me, mf);

			transformCtm(at);

			// concatenate applies the new matrix before the existing CTM: with a CTM translating
			// by (100,0), "2 0 0 2 0 0 cm" maps user point (1,0) to (102,0).
			ctm.concatenate(at);
		} else if (op.matchesName("w")) {
			setLineWidth(ObjectUtils.toFloat(operands.pop()));
		} else if (op.matchesName("J")) {
			setLineCap(ObjectUtils.toInt(operands.pop()));
		} else if (op.matchesName("j")) {
			setLineJoin(ObjectUtils.toInt(operands.pop()));
		} else if (op.matchesName("M")) {
			setMiterLimit(ObjectUtils.toFloat(operands.pop()));
		} else if (op.matchesName("d")) {
			float phase = ObjectUtils.toFloat(operands.pop());
			// The dash array was already built by collectArray; the stroking argument is always
			// false from here.
			PdfArray dashes = (PdfArray) operands.pop();

			setDashPattern(phase, dashes, false);
		} else if (op.matchesName("gs")) {
			applyExtGState(operands);
		} else if (op.matchesName("ri")) {
			PDFName intent = (PDFName) operands.pop();
			setRenderingIntent(intent);
		} else if (op.matchesName("i")) {
			// Flatness defaults to 1 when the operand is neither an integer nor a number.
			PdfObject flat = (PdfObject) operands.pop();

			double val = 1;

			if (flat instanceof PdfInteger) {
				val = ((PdfInteger) flat).getValue();
			} else if (flat instanceof PDFNumber) {
				val = ((PDFNumber) flat).getValue();
			}

			setFlatness(val);
		} else {
			throw new PDFException("Unrecognized command: " + op.getValue());
		}
	}

	private void applyMarkedContentOperator(PdfToken op, Stack operands) throws PDFException {

		if (op.matchesName("BMC")) {
			beginMarkedContent((PDFName) operands.pop());
		} else if (op.matchesName("BDC")) {
			PdfObject properties = (PdfObject) operands.pop();
			PdfObject markedContentName = (PdfObject) operands.pop();

			// Only the OC tag updates optionalContent; its properties may be an inline dictionary
			// or a name looked up in the Properties resources. An unresolved entry leaves the
			// previous value in place.
			if (markedContentName.isNamed("OC")) {
				PDFDictionary ocEntry = null;
				if (properties instanceof PDFDictionary) {
					ocEntry = (PDFDictionary) properties;
				} else if (properties instanceof PDFName) {
					ocEntry = resources.getProperties(((PDFName) properties).getValue());
				}

				if (ocEntry != null) {
					optionalContent = new LayerVisibility(ocEntry, fontCache.getPdfCaches());
				}
			}

			// The hook is called for every BDC, whether or not the tag is OC.
			beginMarkedContentWithProperties((PDFName) markedContentName, properties);
		} else if (op.matchesName("EMC")) {
			// EMC clears optional content whatever section it closes, so a nested non-OC EMC also
			// ends an enclosing OC section.
			optionalContent = null;
			endMarkedContent();
		} else if (op.matchesName("DP")) {
			// ignore
			operands.pop();
			// DP pops its tag and properties and MP its tag, with no callback for either.
			operands.pop();
		} else if (op.matchesName("MP")) {
			// ignore
			operands.pop();
		} else
			throw new PDFException("Unrecognized marked content command: " + op.getValue());
	}

	private void applyType3Operator(PdfToken op, Stack operands) throws PDFException {
		if (op.matchesName("d0")) {
			// the vertical displacement is discarded
			operands.pop();
			// d0 pops wy and discards it, leaving wx as the glyph width: "500 0 d0" sets 500.
			double glyphWidth = ObjectUtils.toDouble(operands.pop());

			setType3Width(glyphWidth);
		} else if (op.matchesName("d1")) {
			// d1 pops the box corners ury, urx, lly, llx, then discards wy and takes wx: "600 0 10
			// -20 590 700 d1" gives width 600 and a box at (10,-20), 580 wide and 720 high.
			double uy = ObjectUtils.toDouble(operands.pop());
			double ux = ObjectUtils.toDouble(operands.pop());
			double ly = ObjectUtils.toDouble(operands.pop());
			double lx = ObjectUtils.toDouble(operands.pop());

			operands.pop();

			double weird = ObjectUtils.toDouble(operands.pop());

			drawType3Glyph(weird, new Rectangle2D.Double(lx, ly, ux - lx, uy - ly));
		} else if (op.matchesName("BX")) {
			// BX and EX are accepted and ignored; nothing is tracked between them.
			return;
		} else if (op.matchesName("EX")) {
			return;
		} else if (op.matchesName("sh")) {
			// A missing shading resource aborts with an exception; otherwise the shading is built
			// with the current CTM copy.
			PDFName newName = (PDFName) operands.pop();
			PDFDictionary sh = resources.getShading(newName.getValue());

			if (sh == null)
				throw new PDFException("Missing Shading dictionary.");

			Painter pattern = ShadingFactory.createShading(sh, fontCache, resources, ctm);

			fillShading(pattern, newName.getName());
		} else {
			throw new PDFException("Unrecognized type 3 command: " + op.toString());
		}
	}

	private void applyPaintOperator(PdfToken op, Stack operands) throws PDFException {
		// Paint operators with no path under construction are ignored.
		if (currentPath == null)
			return;

		/* Set winding rule for new clippping path. */
		if (op.matchesName("W")) {
			// The clip path is reported but not cleared, so the paint or n operator that follows
			// still sees it.
			currentPath.setWindingRule(GeneralPath.WIND_NON_ZERO);
			fillPath(currentPath);
		} else if (op.matchesName("W*")) {
			currentPath.setWindingRule(GeneralPath.WIND_EVEN_ODD);
			fillPath(currentPath);
		} else {
			// n ends the path without painting; the path is discarded afterwards in every case of
			// this branch.
			if (!op.matchesName("n")) {
				try {
					/* This should always apply fill rule and path painting operations. */
					paintPath(applyFillRule(currentPath, op), op.getValue());
				} catch (IllegalPathStateException ex) {
					Log.warn(ex.getMessage());
				}
			}

			/* Clear path for new path. */
			currentPath = null;
		}
	}

	private void applyTextOperator(PdfToken op, Stack operands) throws PDFException {
		if (op.matchesName("BT")) {
			beginText();
		} else if (op.matchesName("ET")) {
			endText();
		} else if (op.matchesName("Td")) {
			double ty = ObjectUtils.toDouble(operands.pop());
			double tx = ObjectUtils.toDouble(operands.pop());

			moveTextPosition(tx, ty);
		} else if (op.matchesName("TD")) {
			double ty = ObjectUtils.toDouble(operands.pop());
			double tx = ObjectUtils.toDouble(operands.pop());

			moveTextPositionLeading(tx, ty);
		} else if (op.matchesName("Tc")) {
			setCharSpacing(ObjectUtils.toDouble(operands.pop()));
		} else if (op.matchesName("Tw")) {
			double spacing = ObjectUtils.toDouble(operands.pop());

			setWordSpacing(spacing);
		} else if (op.matchesName("Tz")) {
			// Tz is a percentage: "150 Tz" gives a scale of 1.5.
			double valTx = ObjectUtils.toDouble(operands.pop()) / 100;

			setTextScale(valTx);
		} else if (op.matchesName("TL")) {
			setTextLeadingValue(ObjectUtils.toDouble(operands.pop()));
		} else if (op.matchesName("Tf")) {
			applyFontOperator(operands);
		} else if (op.matchesName("Tr")) {
			setRenderMode(ObjectUtils.toInt(operands.pop()));
		} else if (op.matchesName("Ts")) {
			setTextRise(ObjectUtils.toDouble(operands.pop()));
		} else if (op.matchesName("Tj")) {
			// A Tj with no operand is skipped instead of raising.
			if (operands.isEmpty() == false) {
				PDFString text = (PDFString) operands.pop();
				showText(text.getChars());
			}
		} else if (op.matchesName("'")) {
			PDFString text = (PDFString) operands.pop();

			showTextNextLine(text.getChars());
		} else if (op.matchesName("\"")) {

			// Operands are word spacing, char spacing, string in source order, so they are popped
			// in reverse.
			PDFString text = (PDFString) operands.pop();
			double charSpacing = ObjectUtils.toDouble(operands.pop());
			double wordSpacing = ObjectUtils.toDouble(operands.pop());

			showTextAtOffset(wordSpacing, charSpacing, text.getChars());
		} else if (op.matchesName("TJ")) {
			PdfArray displacements = (PdfArray) operands.pop();

			showTextArray(displacements);
		} else if (op.matchesName("Tm")) {
			// Tm operands are popped in reverse to build [a b c d e f]; the matrix is passed whole
			// to setTextMatrix and nothing is concatenated here.
			double mf = ObjectUtils.toDouble(operands.pop());
			double me = ObjectUtils.toDouble(operands.pop());
			double md = ObjectUtils.toDouble(operands.pop());
			double mc = ObjectUtils.toDouble(operands.pop());
			double mb = ObjectUtils.toDouble(operands.pop());
			double ma = ObjectUtils.toDouble(operands.pop());

			AffineTransform textMatrix = new AffineTransform(ma, mb, mc, md, me, mf);

			setTextMatrix(textMatrix);
		} else if (op.matchesName("T*")) {
			nextLine();
		} else {
			throw new PDFException("Unrecognized text command: " + op);
		}
	}

	/**
	 * Routes Do by the XObject's Subtype: images go through fontCache.createRawImage, forms
	 * through createStream, PS streams go unchanged to drawPostScript. A missing resource is only
	 * logged, and any other Subtype throws only in strict mode.
	 */
	private void applyXObjectOperator(PdfToken op, Stack operands) throws PDFException {
		PDFName name = (PDFName) operands.pop();
		PDFDictionary xObj = resources.getXObject(name.getValue());

		if (xObj == null)
			Log.warn("Missing Resource: " + name.getValue());
		else if (xObj.getObject("Subtype").isNamed("Image")) {
			drawInlineImage(fontCache.createRawImage((PdfStream) xObj, resources), name.getValue(), "Do");
		} else if (xObj.getObject("Subtype").isNamed("Form")) {
			drawText(fontCache.createStream((PdfStream) xObj, resources), name.getValue());
		} else if (xObj.getObject("Subtype").isNamed("PS")) {
			drawPostScript((PdfStream) xObj);
		} else
			if (Log.isStrict())
				throw new PDFException("Unsupported XObject type: " + xObj.getObject("Subtype"));
	}

	/**
	 * Closes the path for s, F, f, f*, b and b*. S and s leave the winding rule unchanged, so a
	 * rule set by a preceding W or W* still applies; "f*" closes and selects even-odd.
	 */
	private GeneralPath applyFillRule(GeneralPath currentPath, PdfToken op) throws PDFException {
		if (op.matchesName("s") || op.matchesName("F") || op.matchesName("f") || op.matchesName("f*") || op.matchesName("b") || op.matchesName("b*")) {
			currentPath.closePath();
		}

		if (op.matchesName("f*") || op.matchesName("b*") || op.matchesName("B*")) {
			currentPath.setWindingRule(GeneralPath.WIND_EVEN_ODD);
		} else if (op.matchesName("F") || op.matchesName("f") || op.matchesName("B") || op.matchesName("b")) {
			currentPath.setWindingRule(GeneralPath.WIND_NON_ZERO);
		}

		return currentPath;
	}

	/**
	 * Parsing ends when ObjectParser returns a PdfBoolean, and a null stream does nothing.
	 * Operands stay on the stack across operators, and each handler pops only what it uses.
	 */
	public void processContentStream(PeekInputStream content) throws PDFException {
		if (content == null)
			return;

		Stack operands = new Stack();
		PdfObject op = ObjectParser.parse(content);

		while (op instanceof PdfBoolean == false) {
			if (op instanceof PdfToken) {
				// Opening markers are pushed as placeholders; the matching closing token folds
				// everything above its marker into one object.
				if (op.matchesName("[") || op.matchesName("<<") ) {
					operands.push(op);
				} else if (op.matchesName("]")) {
					operands.push(collectArray(operands));
				} else if (op.matchesName(">>")) {
					operands.push(collectDictionary(operands));
				} else if (op.matchesName("BI")) {
					// BI pushes a dictionary marker so the key/value pairs up to ID are gathered
					// by parseInlineImage.
					operands.push(new PdfToken("<<"));
				} else if (op.matchesName("ID")) {
					// Image bytes are not PDF objects, so they are read straight from content
					// here. Readers that stop before EI leave it to be parsed next, where the EI
					// branch ignores it.
					PdfStream stream = parseInlineImage(operands, content);
					drawInlineImage(fontCache.createImage(stream, resources, colorCache), null, "ID");
				} else if (op.matchesName("EI")) {
				} else {
					// A failing operator is tolerated only at the end of the stream: one more
					// object is parsed and, if it is a PdfBoolean, processing stops quietly;
					// otherwise the exception propagates. That look-ahead consumes an object.
					try {
						dispatchOperator((PdfToken) op, operands);
					} catch (PDFException ex) {
						if (ObjectParser.parse(content) instanceof PdfBoolean == false)
							throw ex;
						return;
					}
				}
			} else {
				operands.push(op);
			}
			op = ObjectParser.parse(content);
		}
	}

	/**
	 * Finds where Flate data ends by trial inflation: at each EI followed by whitespace or end of
	 * input, the bytes since offset are fed to one shared Inflater. If the deflate stream is not
	 * yet complete, the EI is treated as data and scanning continues.
	 */
	private byte[] readFlateInlineData(PeekInputStream pis) throws PDFException {
		try {
			boolean gotCR = skipLineBreak(pis);

			int ch = pis.peek();

			// One whitespace byte is skipped only when no line break was consumed: ID followed by
			// a space drops the space, ID followed by CR LF drops only the line break.
			if ((CharTypes.TYPES[ch] == 1) && /* skip white */ !gotCR)
				pis.read();

			ChunkedBuffer buffer = new ChunkedBuffer(512);

			Inflater inflater = new Inflater();
			int pos = 0;
			ch = pis.read();

			int offset = 0;
			while (ch != -1) {
				buffer.writeByte((byte) ch);

				if (ch == "EI".charAt(pos)) {
					pos++;

					if (pos == "EI".length()) {
						int next = pis.peek();

						if (next == -1 || ((CharTypes.TYPES[next] == 1) && next != 0)) {
							byte[] b = buffer.subBytes(offset, buffer.size() - "EI".length());
							// Because the same Inflater is reused, each attempt continues from the
							// input it already accepted, and offset advances so those bytes are
							// not given again.
							if (!testInflate(b, inflater)) {
								offset += b.length;
								pos = 0;
							} else {
								break;
							}
						} else {
							pos = ch == "EI".charAt(0) ? 1 : 0;
						}
					}
				} else {
					pos = ch == "EI".charAt(0) ? 1 : 0;
				}

				ch = pis.read();
			}

			// strip EI
			int len = buffer.size() - "EI".length();

			// If the loop reached end of input without an accepted EI, the last two bytes are
			// still removed.
			if (len <= 0)
				return new byte[0];

			return buffer.firstBytes(len);
		} catch (IOException ex) {
			throw new PDFException("Error reading file.");
		}
	}

	/**
	 * Reads data for ASCII filters, other filters and unsized unfiltered images through
	 * readInlineUntil, then removes the delimiterOne bytes and one trailing CR, LF or CR LF:
	 * "abc\r\nEI" returns "abc". With hexOk, one whitespace byte is skipped when no line break
	 * was.
	 */
	private byte[] readFilteredInlineData(PeekInputStream pis, String delimiterOne, String delimiterTwo, boolean hexOk, boolean ignoreWhiteSpace,
	                                      boolean appendClose) throws PDFException {
		byte[] ret = null;

		try {
			boolean gotCR = skipLineBreak(pis);

			int ch = pis.peek();

			if (hexOk && (CharTypes.TYPES[ch] == 1) && /* skip white */ !gotCR)
				pis.read();

			ChunkedBuffer buffer = readInlineUntil(pis, delimiterOne, delimiterTwo, ignoreWhiteSpace, appendClose);

			// strip whitespace and EI
			int len = buffer.size() - delimiterOne.length();

			if (len <= 0)
				return new byte[0];

			byte lastCh = buffer.byteAt(len - 1);
			if (lastCh == '\n') {
				if (len <= 1 || buffer.byteAt(len - 2) != '\r')
					ret = buffer.firstBytes(len - 1);
				else
					ret = buffer.firstBytes(len - 2);
			} else if (lastCh == '\r') {
				ret = buffer.firstBytes(len - 1);
			} else {
				ret = buffer.firstBytes(len);
			}
		} catch (IOException ex) {
			throw new PDFException("Error reading file.");
		}

		return ret;
	}

	/**
	 * Builds a stream object for an inline image from the operands since BI and the bytes after
	 * ID. Abbreviated keys are copied to full names with the abbreviations kept, Subtype Image is
	 * added, and the first filter of a filter array selects how the end of the data is found.
	 */
	private PdfStream parseInlineImage(Stack operands, PeekInputStream pis) throws PDFException {
		byte[] strBuf = null;

		PDFDictionary tmp = collectDictionary(operands);

		copyDictionaryEntry(tmp, colorSpaceKey, "ColorSpace");

		copyDictionaryEntry(tmp, bitsPerComponentKey, "BitsPerComponent");
		copyDictionaryEntry(tmp, decodeKey, decodeName);
		copyDictionaryEntry(tmp, filterKey, "Filter");
		copyDictionaryEntry(tmp, heightKey, "Height");
		copyDictionaryEntry(tmp, imageMaskKey, imageMaskName);
		copyDictionaryEntry(tmp, widthKey, "Width");
		copyDictionaryEntry(tmp, decodeParmsKey, decodeParmsName);
		tmp.put("Subtype", new PDFName("Image"));

		PdfObject filter = tmp.getExactResolved("Filter");

		if (filter != null) {
			if (filter instanceof PdfArray) {
				if (((PdfArray) filter).size() > 0)
					filter = ((PdfArray) filter).getResolved(0);
			}

			// Flate, RunLength and DCT data are binary, so each has a reader that finds the end
			// from the data's own structure rather than the first EI.
			if (filter.isNamed("FlateDecode") || filter.isNamed("Fl")) {
				strBuf = readFlateInlineData(pis);
			} else if (filter.isNamed("RunLengthDecode") || filter.isNamed("RL")) {
				strBuf = readRunLengthInlineData(pis);
			} else if (filter.isNamed("DCTDecode") || filter.isNamed("DCT")) {
				strBuf = readDctInlineData(pis);
			} else {
				String delimOne = null;
				boolean appendClose = false;
				boolean hexDecode = false;

				// ASCII85 data ends with "~>" and ASCIIHex with ">"; for these, whitespace is
				// dropped and EI is looked for only after that end marker. Other filters end at
				// the first EI followed by whitespace.
				if (filter.isNamed("ASCII85Decode") || filter.isNamed("A85")) {
					delimOne = "~";
					appendClose = true;
					hexDecode = true;
				} else if (filter.isNamed("ASCIIHexDecode") || filter.isNamed("AHx")) {
					delimOne = ">";
					hexDecode = true;
				}

				strBuf = readFilteredInlineData(pis, "EI", delimOne, true, hexDecode, appendClose);
			}
		} else {
			// Without a filter the byte count is computed from the image dictionary.
			strBuf = readUnfilteredInlineData(tmp, pis);
		}

		PdfStream img = new PdfStream(tmp);

		img.setRawData(strBuf);

		return img;
	}

	/**
	 * Skips the line break and then one more whitespace byte even after a line break, unlike the
	 * Flate and RunLength readers, before JpegHeaderParser reads the JPEG data; EI stays in the
	 * input.
	 */
	private byte[] readDctInlineData(PeekInputStream pis) throws PDFException {

		byte[] ret = null;

		try {

			/* Skip the line break before the image data */
			skipLineBreak(pis);

			int ch = pis.peek();

			/* Skip one more whitespace character, if present */
			if (CharTypes.TYPES[ch] == 1)
				pis.read();

			/* Collect the DCT Data */
			ret = JpegHeaderParser.readJpegData(pis);
		} catch (IOException ex) {
			throw new PDFException("Error reading inline DCT image", ex);
		}

		return ret;
	}

	/**
	 * Reading the run-length stream to its end finds where the data stops; the raw input it read
	 * is taken from getRecorded. A following '>' is consumed, and EI is left for the parser.
	 */
	private byte[] readRunLengthInlineData(PeekInputStream pis) throws PDFException {
		try {

			boolean gotCR = skipLineBreak(pis);

			int ch = pis.peek();

			if (!gotCR && (CharTypes.TYPES[ch] == 1)) {
				pis.read();
			}

			RunLengthInputStream rlis = new RunLengthInputStream(pis, true);

			while (rlis.read() != -1) {
			}

			if (pis.peek() == '>')
				pis.read();

			return rlis.getRecorded();
		} catch (IOException ex) {
			throw new PDFException("Error reading inline RL image", ex);
		}
	}

	/**
	 * Width and height both 0 means no size was given, so the data end is found by scanning for EI
	 * instead.
	 */
	private byte[] readUnfilteredInlineData(PDFDictionary tmp, PeekInputStream pis) throws PDFException {
		int width = ObjectUtils.toInt(tmp.getObject("Width"));
		int height = ObjectUtils.toInt(tmp.getObject("Height"));

		if (width == 0 && height == 0)
			return readFilteredInlineData(pis, "EI", null, true, false, false);

		int bitsPerComponent = ObjectUtils.toIntOrDefault(tmp.getObject("BitsPerComponent"), 8);

		// Without a ColorSpace, RGB is assumed, except for image masks, which are read as 1-bit
		// gray.
		ColorSpace2 cs = DeviceRGBColorSpace.getInstance();
		PdfObject colorSpace = tmp.getObject("ColorSpace");
		if (colorSpace != null)
			cs = ColorSpaceResolver.resolveCached(colorSpace, resources, fontCache, colorCache);
		else if (ObjectUtils.toBooleanOrDefault(tmp.getObject(imageMaskName), false)) {
			cs = DeviceGrayColorSpace.getInstance();
			bitsPerComponent = 1;
		}

		// use # of comps supported by the color space
		int numComps = cs.getComponentCount();
		// Byte count is ceil(width × comps × bpc / 8) × height, each step checked against int
		// range: width 10, RGB, 8 bits, height 5 gives 30 bytes per row and 150 in all; a 10-wide
		// 1-bit mask gives 2 bytes per row.
		if (width < 0 || height < 0 || numComps < 0 || bitsPerComponent < 0)
			throw new PDFException("Invalid inline image dimensions.");
		long samplesPerRow = (long) width * numComps;
		if (samplesPerRow > Integer.MAX_VALUE)
			throw new PDFException("Invalid inline image dimensions.");
		long scanSize = (samplesPerRow * bitsPerComponent + 7) / 8;
		if (scanSize > Integer.MAX_VALUE)
			throw new PDFException("Invalid inline image dimensions.");
		long total = scanSize * height;
		if (total > Integer.MAX_VALUE)
			throw new PDFException("Invalid inline image dimensions.");
		int length = (int) total;
		try {
			boolean gotCR = skipLineBreak(pis);

			int ch = pis.peek();

			if (!gotCR && (CharTypes.TYPES[ch] == 1)) {
				pis.read();
			}

			ChunkedBuffer buffer = new ChunkedBuffer(512);
			// Exactly length bytes are read; input ending early raises EOFException, reported as a
			// PDFException.
			for (int i = 0; i < length; i++) {
				int next = pis.read();
				if (next == -1)
					throw new EOFException();
				buffer.writeByte((byte) next);
			}

			byte[] b = length == 0 ? new byte[0] : buffer.firstBytes(length);

			// Anything between the data and EI is skipped, and EI itself is consumed.
			skipToEndImage(pis);

			return b;
		} catch (IOException ex) {
			throw new PDFException("Error reading inline image", ex);
		}
	}

	/**
	 * Consumes input through the next "EI" with no whitespace check after it; at end of input it
	 * returns without error.
	 */
	private void skipToEndImage(PeekInputStream pis) throws IOException {
		int ch = pis.read();
		int pos = 0;

		while (ch != -1) {
			if (ch == "EI".charAt(pos)) {
				pos++;

				if (pos == "EI".length())
					return;
			} else {
				pos = ch == "EI".charAt(0) ? 1 : 0;
			}

			ch = pis.read();
		}
	}

	/**
	 * The abbreviated entry is kept, and an entry already under the full name is overwritten.
	 */
	private void copyDictionaryEntry(PDFDictionary tmp, String originalKey, String newKey) throws PDFException {
		if (tmp.getObject(originalKey) != null) {
			tmp.put(newKey, tmp.getObject(originalKey));
		}
	}

	/**
	 * Consumes CR, LF or CR LF at the current position and reports whether any was consumed; LF CR
	 * consumes only the LF.
	 */
	private boolean skipLineBreak(PeekInputStream pis) throws IOException {
		boolean gotCR = false;
		int ch = pis.peek();

		if (ch == '\r') {
			gotCR = true;
			pis.read();
			ch = pis.peek();
		}

		if (ch == '\n') {
			gotCR = true;
			pis.read();
		}

		return gotCR;
	}

	/**
	 * Returns true when the inflater has reached the end of the deflate stream or asks for a
	 * preset dictionary, and false when it needs more input. Output goes to a scratch buffer and
	 * is discarded; corrupt data throws rather than returning false.
	 */
	private boolean testInflate(byte[] buff, Inflater inflater) throws PDFException {
		inflater.setInput(buff);

		byte[] outBuffer = new byte[4096];
		int count;

		try {
			do {
				count = inflater.inflate(outBuffer, 0, outBuffer.length);
				if (count < 0) {
					return false;
				}

			} while (count != 0);
			if (!inflater.finished() && !inflater.needsDictionary())
				return false;
		} catch (DataFormatException ex) {
			throw new PDFException("Data format exception during test inflate", ex);
		}

		return true;
	}
}
