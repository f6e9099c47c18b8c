/*
 * Converts annotation data between PDF objects, Java2D objects and an XML property tree, and
 * exports a viewer's comments to text or XML files. Reading helpers turn color arrays and border
 * dictionaries into AWT Color and BasicStroke values, and load appearance streams into a
 * StateHolder through a FontCache. Writing helpers go the other way: they build border, intent and
 * color dictionaries and parse flag words, number lists and points from strings. The two export
 * methods walk the viewer's annotation tree (root, then page nodes, then comment nodes) and share
 * the reply-collecting and escaping helpers. Every member is static, and the only state shared
 * between calls is the DECIMAL_FORMAT instance.
 */
package com.solvalio.pdf.annotation;

import com.solvalio.pdf.graphics.resources.FontContext;
import com.solvalio.logging.Log;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annot.ui.StateHolder;
import com.solvalio.pdf.graphics.resources.FontCache;
import com.solvalio.pdf.objects.PDFDictionary;
import com.solvalio.pdf.objects.PDFName;
import com.solvalio.pdf.objects.PDFNumber;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfInteger;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.stream.ChunkedBuffer;
import com.solvalio.pdf.stream.FileDialogs;
import com.solvalio.pdf.stream.ErrorMessages.Messages;
import com.solvalio.pdf.stream.ObjectUtils;
import com.solvalio.viewer.PdfViewer;
import com.solvalio.viewer.annotations.review.ReviewStateNames;
import com.solvalio.render.colorspace.DeviceCMYKColorSpace;
import com.solvalio.viewer.actions.AnnotationItem;
import com.solvalio.viewer.actions.HideAction;
import com.solvalio.page.FormXObject;
import com.solvalio.xml.PropertyNode;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.color.ColorSpace;
import java.awt.geom.Point2D;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;

public class AnnotationUtils {
	public static final String APPEARANCE_KEY = "AP";
	public static final String BORDER_WIDTH_KEY = "W";
	public static final String BORDER_STYLE_KEY = "S";
	public static final String BORDER_COLOR_KEY = "BC";

	public static final String BACKGROUND_KEY = "BG";
	public static final String OPACITY_KEY = "CA";
	public static final String ROTATION_KEY = "R";

	public static final String FLAGS_KEY = "F";

	/**
	 * US symbols force '.' as the decimal separator whatever the default locale is, so coordinates
	 * joined with ',' and ';' can still be split apart. The pattern keeps one to four fraction
	 * digits, so 12 is written as "12.0" and 3.14159 as "3.1416".
	 */
	public static final DecimalFormat DECIMAL_FORMAT = new DecimalFormat("0.0###", new DecimalFormatSymbols(Locale.US));

	/**
	 * Chooses the color space from the component count: one value is gray, three are RGB clamped
	 * to 0..1, and four are CMYK clamped and converted through DeviceCMYKColorSpace. A null array
	 * or any other length returns null.
	 */
	static Color toColor(PdfArray aColor) throws PDFException {
		Color lColor = null;
		if (aColor != null) {
			if (aColor.size() == 1) {
				float lcolorants[] = { ObjectUtils.toFloat(aColor.getResolved(0)) };
				lColor = new Color(ColorSpace.getInstance(ColorSpace.CS_GRAY), lcolorants, 1.0f);
			} else if (aColor.size() == 3) {
				float r = ObjectUtils.clampFloat(aColor.getResolved(0), 0f, 1f);
				float g = ObjectUtils.clampFloat(aColor.getResolved(1), 0f, 1f);
				float b = ObjectUtils.clampFloat(aColor.getResolved(2), 0f, 1f);

				lColor = new Color(r, g, b);
			} else if (aColor.size() == 4) {
				float lcolorants[] = { 
						ObjectUtils.clampFloat(aColor.getResolved(0), 0f, 1f),
						ObjectUtils.clampFloat(aColor.getResolved(1), 0f, 1f),
						ObjectUtils.clampFloat(aColor.getResolved(2), 0f, 1f),
						ObjectUtils.clampFloat(aColor.getResolved(3), 0f, 1f) };
				lColor = DeviceCMYKColorSpace.getInstance().toColor(lcolorants);
			}

		}

		return lColor;
	}

	/**
	 * Width defaults to 1, and a non-positive W becomes 0. A dashed style with a non-empty D array
	 * gives butt caps, a miter limit of 10 and dash phase 0. For example, W=2, S=/D and D=[3 1]
	 * give BasicStroke(2, butt, miter, 10, {3,1}, 0). Every other case gives a solid stroke with
	 * square caps, and a null dictionary gives a solid stroke of width 1.
	 */
	static BasicStroke toBasicStroke(PDFDictionary borderDict) throws PDFException {
		if (borderDict != null) {
			float width = 1f;

			if (borderDict.get(BORDER_WIDTH_KEY) != null) {
				if (ObjectUtils.toFloat(borderDict.get(BORDER_WIDTH_KEY)) > 0) {
					width = ObjectUtils.toFloat(borderDict.get(BORDER_WIDTH_KEY));
				} else {
					width = 0;
				}
			}

			if (borderDict.get(BORDER_STYLE_KEY) != null) {
				// The cast expects S to hold a name object.
				if (((PDFName) borderDict.get(BORDER_STYLE_KEY)).isNamed("D")) {
					PdfArray dashArray = (PdfArray) borderDict.get("D");

					if (dashArray != null) {
						float dash[] = {};
						dash = new float[dashArray.size()];

						for (int i = 0; i < dashArray.size(); i++) {
							dash[i] = ObjectUtils.toFloat(dashArray.getResolved(i));
						}

						if (dash.length > 0) {
							return new BasicStroke(width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, dash, 0f);
						}
					}
				}
			}

			return new BasicStroke(width, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER);
		} else {
			return new BasicStroke(1f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER);
		}
	}

	/**
	 * Reads the N, R and D entries of an appearance dictionary. If any entry is a stream, each
	 * non-null entry is taken as a single form and becomes the first, second or third state of the
	 * holder. If instead any entry is a dictionary, each one is read as a map from state names to
	 * streams. A PDFException in the single-stream branch is printed only in debug mode, and the
	 * method then falls through to return null. It also returns null when no entry is a stream or
	 * a dictionary.
	 */
	public static StateHolder loadAppearance(PDFDictionary anAnnotation, FontCache fontCache, FontContext resourceContext) throws PDFException {
		PdfObject normal = anAnnotation.get("N");
		PdfObject rollover = anAnnotation.get("R");
		PdfObject down = anAnnotation.get("D");

		if (normal instanceof PdfStream
				|| rollover instanceof PdfStream
				|| down instanceof PdfStream) {
			try {
				FormXObject nh = null;

				if (normal != null) {
					nh = fontCache.createStream((PdfStream) normal, resourceContext);
				}

				// The normal form stays null when only a rollover or down appearance is present.
				StateHolder st = new StateHolder(nh);
				if (rollover != null) {
					st.setSecond(fontCache.createStream((PdfStream) rollover, resourceContext));
				}

				if (down != null) {
					st.setThird(fontCache.createStream((PdfStream) down, resourceContext));
				}

				return st;
			} catch (PDFException ex) {
				if (Log.isDebugEnabled()){
					ex.printStackTrace();
				}
			}
		} else if (normal instanceof PDFDictionary
				|| rollover instanceof PDFDictionary
				|| down instanceof PDFDictionary) {
			// These tables are keyed by the state names found in each subdictionary, and
			// non-stream values under those names are skipped.
			Hashtable<String, FormXObject> normalApps = new Hashtable<String, FormXObject>();
			Hashtable<String, FormXObject> rolloverApps = new Hashtable<String, FormXObject>();
			Hashtable<String, FormXObject> downApps = new Hashtable<String, FormXObject>();

			if (normal != null) {
				Enumeration<?> keys = ((PDFDictionary) normal).keys();

				while (keys.hasMoreElements()) {
					String key = (String) keys.nextElement();
					if (normal != null) {
						PdfObject appr = ((PDFDictionary) normal).get(key);
						if (appr instanceof PdfStream) {
							normalApps.put(key, fontCache.createStream((PdfStream) appr, resourceContext));
						}
					}
				}
			}

			if (rollover != null) {
				Enumeration<?> keys = ((PDFDictionary) rollover).keys();

				while (keys.hasMoreElements()) {
					String key = (String) keys.nextElement();
					if (rollover != null) {
						PdfObject appr = ((PDFDictionary) rollover).get(key);
						if (appr instanceof PdfStream) {
							rolloverApps.put(key, fontCache.createStream((PdfStream) appr, resourceContext));
						}
					}
				}
			}

			if (down != null) {
				Enumeration<?> keys = ((PDFDictionary) down).keys();

				while (keys.hasMoreElements()) {
					String key = (String) keys.nextElement();
					if (down != null) {
						PdfObject appr = ((PDFDictionary) down).get(key);
						if (appr instanceof PdfStream) {
							downApps.put(key, fontCache.createStream((PdfStream) appr, resourceContext));
						}
					}
				}
			}

			StateHolder st = null;

			// A holder is built even when no normal state exists, so that rollover and down maps
			// can still be attached. It then starts with a null form.
			if (!normalApps.isEmpty()) {
				st = new StateHolder(normalApps);
			} else {
				st = new StateHolder((FormXObject) null);
			}

			if (!rolloverApps.isEmpty()) {
				st.setSecond(rolloverApps);
			}

			if (!downApps.isEmpty()) {
				st.setThird(downApps);
			}

			return st;
		}

		return null;
	}

	/**
	 * For each trigger-action list of the widget, replaces each HideAction's field names with the
	 * objects looked up in fieldMap, in the same order. Names with no entry in the map become null
	 * elements, so positions still line up with getFieldNames.
	 */
	public static void resolveReferences(FormWidget fw, Hashtable fieldMap) {
		Hashtable itemMap = fw.getTriggerActions();
		if (itemMap != null) {
			Enumeration<?> keys = itemMap.keys();
			while (keys.hasMoreElements()) {
				Object widgetNumber = keys.nextElement();

				Vector items = (Vector) itemMap.get(widgetNumber);
				if (items != null) {
					for (int i = 0; i < items.size(); i++) {
						AnnotationItem item = (AnnotationItem) items.get(i);
						if (item instanceof HideAction) {
							HideAction vli = (HideAction) item;

							Vector<Object> newValues = new Vector<Object>();
							for (int j = 0; j < vli.getFieldNames().size(); j++) {
								newValues.add(fieldMap.get(vli.getFieldNames().get(j)));
							}

							vli.setValues(newValues);
						}
					}
				}
			}
		}
	}

	/**
	 * Writes the color as "#rrggbb". The mask drops alpha, and the loop left-pads with zeros, so
	 * RGB(0,0,255) gives hex "ff", which becomes "#0000ff". A null color writes no attribute.
	 */
	static void setColorAttribute(PropertyNode el, String attName, Color col) {
		if (col != null) {
			String colStr = Long.toHexString((long)col.getRGB() & 0xFFFFFF);
			while (colStr.length() < 6) {
				colStr = "0" + colStr;
			}
			el.setAttribute(attName, "#" + colStr);
		}
	}

	static void addTextElement(PropertyNode el, String elName, String content) {
		PropertyNode textEl = new PropertyNode(elName);
		textEl.setText(content);
		el.addChild(textEl);
	}

	/**
	 * Returns null only when both arguments are null. The style name "dash" maps to /D and any
	 * other style to /S. A missing width defaults to 1.0.
	 */
	static PDFDictionary createBorderDict(Object style, Object width) {
		if (width != null || style != null) {
			PDFDictionary bd = new PDFDictionary();
			if (style != null && ObjectUtils.isName(style, "dash")) {
				bd.put(BORDER_STYLE_KEY, new PDFName("D"));
			} else {
				bd.put(BORDER_STYLE_KEY, new PDFName("S"));
			}

			if (width == null) {
				bd.put(BORDER_WIDTH_KEY, new PDFNumber(1.0));
			} else {
				bd.put(BORDER_WIDTH_KEY, new PDFNumber(ObjectUtils.toDouble(width)));
			}

			return bd;
		} else {
			return null;
		}
	}

	/**
	 * The dash string holds comma-separated integers, so "3,2" becomes [3 2]. Items that
	 * Integer.parseInt rejects, such as "3.5" or " 2", are skipped, so the array may end up empty.
	 * D is added only when a border dictionary exists and dash is a String.
	 */
	static PDFDictionary createBorderDictWithDash(Object style, Object width, Object dash) {
		PDFDictionary bd = createBorderDict(style, width);
		if (bd != null && dash != null && dash instanceof String) {
			PdfArray dashArray = new PdfArray();
			String[] dashItems = ((String)dash).split(",");
			for (int i = 0; i < dashItems.length; ++i) {
				try {
					PdfInteger val = new PdfInteger(Integer.parseInt(dashItems[i]));

					dashArray.addElement(val);
				} catch (Exception e) {
					if (Log.isDebugEnabled()){
						e.printStackTrace();
					}
				}
			}
			bd.put("D", dashArray);
		}
		return bd;
	}

	/**
	 * Parses "#rrggbb" as hex into an RGB array with components from 0 to 1; null or text without
	 * a leading '#' gives black [0 0 0]. For example, "#ff8000" gives [1.0, 0.50196, 0.0].
	 */
	static PdfArray toColorArray(String colorStr) {
		Color color = Color.black;
		if (colorStr != null && colorStr.startsWith("#")) {
			color = new Color(Integer.parseInt(colorStr.substring(1), 16));
		}

		PdfArray a = new PdfArray();

		a.addElement(new PDFNumber(color.getRed() / 255.0));
		a.addElement(new PDFNumber(color.getGreen() / 255.0));
		a.addElement(new PDFNumber(color.getBlue() / 255.0));

		return a;
	}

	// Maps the flag words to the annotation flag bits
	static PdfInteger parseFlags(String flagsStr) {
		// Words are matched as substrings anywhere in the text, so order and separators do not
		// matter. For example, "print,nozoom" gives 4|8 = 12. The bit values follow the PDF
		// annotation flags: Hidden 2, Print 4, NoZoom 8, NoRotate 16.
		int flags = 0;
		if (flagsStr != null) {
			if (flagsStr.indexOf("hidden") >= 0) {
				flags |= 2;
			}

			if (flagsStr.indexOf("print") >= 0) {
				flags |= 4;
			}

			if (flagsStr.indexOf("norotate") >= 0) {
				flags |= 16;
			}

			if (flagsStr.indexOf("nozoom") >= 0) {
				flags |= 8;
			}
		}

		return new PdfInteger(flags);
	}

	/**
	 * Builds comma-separated words in the fixed order hidden, print, nozoom, norotate. parseFlags
	 * accepts this output, because it matches by substring. A hidden, printable annotation gives
	 * "hidden,print", and no flags give an empty string.
	 */
	static String flagsToString(Annotation2 ann) {
		String flagsStr = "";
		if (ann.isHidden()) {
			if (ObjectUtils.isEmpty(flagsStr)) {
				flagsStr = "hidden";
			} else {
				flagsStr += ",hidden";
			}
		}

		if (ann.isPrintable()) {
			if (ObjectUtils.isEmpty(flagsStr)) {
				flagsStr = "print";
			} else {
				flagsStr += ",print";
			}
		}

		if (ann.isNoZoom()) {
			if (ObjectUtils.isEmpty(flagsStr)) {
				flagsStr = "nozoom";
			} else {
				flagsStr += ",nozoom";
			}
		}

		if (ann.isNoRotate()) {
			if (ObjectUtils.isEmpty(flagsStr)) {
				flagsStr = "norotate";
			} else {
				flagsStr += ",norotate";
			}
		}

		return flagsStr;
	}

	/**
	 * Only /D reads as "dash"; a missing or any other style reads as "solid". This reverses the
	 * mapping in createBorderDict.
	 */
	static String getBorderStyleName(PDFDictionary bd) throws PDFException {
		PDFName s = (PDFName) bd.get(BORDER_STYLE_KEY);

		if (s != null && ObjectUtils.isName(s, "D")) {
			return "dash";
		} else {
			return "solid";
		}
	}

	/**
	 * Splits on commas and semicolons, and runs of separators produce no empty tokens, so "1,2;;3"
	 * gives [1 2 3].
	 */
	static PdfArray parseNumberList(String s) {
		StringTokenizer st = new StringTokenizer(s, ",;");
		PdfArray a = new PdfArray();
		while (st.hasMoreElements()) {
			a.addElement(new PDFNumber(ObjectUtils.toDouble(st.nextToken())));
		}
		return a;
	}

	/**
	 * Splits on commas and spaces, so "0 0, 10 20" gives [0 0 10 20]. A null string gives an empty
	 * array.
	 */
	static PdfArray parseNumberListSpaces(String s) {
		PdfArray a = new PdfArray();

		if (s != null) {
			StringTokenizer st = new StringTokenizer(s, ", ");

			if (st != null) {
				while (st.hasMoreElements()) {
					a.addElement(new PDFNumber(ObjectUtils.toDouble(st.nextElement())));
				}
				return a;
			}
		}

		return a;
	}

	/**
	 * The index counts only entries of the Kids array directly under the root Pages dictionary. An
	 * out-of-range index falls back to the first kid, and a missing or empty Kids array returns
	 * null.
	 */
	static PdfObject getPageKid(PDFDictionary root, int pageIndex) throws PDFException {
		PDFDictionary p = (PDFDictionary) root.get("Pages");
		PdfArray a = (PdfArray) p.get("Kids");

		if (a == null || a.size() < 1) {
			return null;
		}

		if (pageIndex < 0 || pageIndex >= a.size()) {
			return a.getResolved(0);
		} else {
			return a.getResolved(pageIndex);
		}
	}

	/**
	 * Expects "x,y" with optional spaces around each part, so "12.5, 40" gives (12.5, 40.0).
	 * Without a comma, substring(0, -1) throws and the catch returns null.
	 */
	static Point2D parsePoint(String aValue) {
		if (aValue != null) {
			int m = aValue.indexOf(",");

			try {
				double x = ObjectUtils.toDouble(aValue.substring(0, m).trim());
				double y = ObjectUtils.toDouble(aValue.substring(m + 1).trim());

				return new Point2D.Double(x, y);
			} catch (Exception e) {
				if (Log.isDebugEnabled()){
					e.printStackTrace();
				}
			}
		}

		return null;
	}

	/**
	 * Always adds an inklist child, even when InkList is absent. Each stroke array then becomes
	 * one gesture text, read two numbers at a time. For example, [1 2 3 4] gives
	 * "1.0,2.0;3.0,4.0".
	 */
	static void writeInkList(PropertyNode fe, PDFDictionary annot) throws PDFException {
		PropertyNode inkListElement = new PropertyNode("inklist");
		fe.addChild(inkListElement);

		PdfArray inkListArray = (PdfArray) annot.get("InkList");
		if (inkListArray != null && inkListArray.size() > 0) {
			for (int i = 0; i < inkListArray.size(); ++i) {
				PdfArray pointsList = (PdfArray) inkListArray.getResolved(i);

				StringBuffer sb = new StringBuffer("");
				for (int m = 0; m < pointsList.size() - 1; m += 2) {
					float xCoord = ObjectUtils.toFloat(pointsList.getResolved(m));
					float yCoord = ObjectUtils.toFloat(pointsList.getResolved(m + 1));
					sb.append(DECIMAL_FORMAT.format(xCoord)).append(",").append(DECIMAL_FORMAT.format(yCoord));
					// A ';' is placed between pairs; none follows the pair that starts at index
					// size-2.
					if (m != pointsList.size() - 2) {
						sb.append(";");
					}
				}

				addTextElement(inkListElement, "gesture", sb.toString());
			}
		}
	}

	/**
	 * getComponents returns the color components followed by alpha, and the loop leaves out that
	 * last entry. An RGB color such as Color.red therefore gives [1.0 0.0 0.0].
	 */
	static PdfArray colorComponents(Color aColor) {
		PdfArray colorArray = new PdfArray();
		float colorComponents[] = aColor.getComponents(null);
		for (int i = 0; i < colorComponents.length - 1; i++) {
			colorArray.addElement(new PDFNumber(colorComponents[i]));
		}
		return colorArray;
	}

	/**
	 * Stores the stroke width as W. A dash array yields /D plus a D array of the dash lengths;
	 * otherwise the style is /S. Cap and join settings are not carried over.
	 */
	static PDFDictionary strokeToBorderDict(BasicStroke aStroke) {
		PDFDictionary bd = new PDFDictionary();
		bd.put("Subtype", new PDFName("Border"));
		bd.put(BORDER_WIDTH_KEY, new PDFNumber(aStroke.getLineWidth()));

		if (aStroke.getDashArray() != null) {
			bd.put(BORDER_STYLE_KEY, new PDFName("D"));

			PdfArray dashArray = new PdfArray();
			for (int i = 0; i < aStroke.getDashArray().length; i++) {
				dashArray.addElement(new PDFNumber(aStroke.getDashArray()[i]));
			}
			bd.put("D", dashArray);
		} else {
			bd.put(BORDER_STYLE_KEY, new PDFName("S"));
		}

		return bd;
	}

	static PDFDictionary createIntentDict(String intentName, int significance) {
		PDFDictionary intent = new PDFDictionary();
		intent.put("S", new PDFName(intentName));
		intent.put("I", new PDFNumber(significance));

		return intent;
	}

	/**
	 * Supports two combinations. With raw mode and hex encoding, the hex text is decoded to bytes,
	 * and any comma-separated filter names are stored as Filter, so readers decode the bytes
	 * through them. With filtered mode and ascii encoding, the text bytes are stored unchanged.
	 * Any other combination throws PDFException.
	 */
	static void writeStreamContent(PropertyNode fileValNode, PdfStream fileStream) throws PDFException {
		String fileEncoding = fileValNode.getAttribute("encoding");
		String fileMode = fileValNode.getAttribute("mode");
		if (ObjectUtils.sameText(fileMode, "raw") && ObjectUtils.sameText(fileEncoding, "hex")) {
			String fileDataText = fileValNode.getText();

			// Decode hex pairs, skipping line breaks
			ChunkedBuffer fileData = new ChunkedBuffer(512);
			int read = 0;
			// Each step either skips one CR or LF, or consumes exactly two hex digits, so
			// "4142\n43" gives bytes 0x41 0x42 0x43.
			while (read < fileDataText.length()) {
				if (fileDataText.charAt(read) == '\n' || fileDataText.charAt(read) == '\r') {
					read ++;
					continue;
				}

				int b = Integer.parseInt(fileDataText.substring(read, read + 2), 16);

				fileData.writeByte((byte)b);

				read += 2;
			}

			fileStream.setRawData(fileData.toByteArray());

			String attachedFilters = fileValNode.getAttribute("filter");
			if (attachedFilters != null) {
				StringTokenizer filters = new StringTokenizer(attachedFilters, ",");

				PdfArray filtersArray = new PdfArray();
				while (filters.hasMoreTokens()) {
					String token = filters.nextToken();
					filtersArray.addElement(new PDFName(token));
				}

				// Filters are stored in the order listed, so "FlateDecode" becomes [/FlateDecode].
				fileStream.put("Filter", filtersArray);
			}
		} else if (ObjectUtils.sameText(fileMode, "filtered") && ObjectUtils.sameText(fileEncoding, "ascii")) {
			// getBytes here uses the platform default charset.
			fileStream.setRawData(fileValNode.getText().getBytes());
		} else {
			throw new PDFException("Unsupported mode / encoding combination: " + fileMode + ", " + fileEncoding);
		}
	}

	/**
	 * Splits first on CRLF, then on LF, then on CR, so every line-break style ends up as exactly
	 * one break. Each line is wrapped by wrapHtml and joined with "<br>", so "a\r\nb" appends
	 * "a<br>b".
	 */
	public static void appendHtmlText(StringBuffer popupHTML, String contents) {
		Vector lines = splitString(contents, "\r\n");
		Vector lines2 = new Vector();

		for (int i = 0; i < lines.size(); i++) {
			lines2.addAll(splitString((String) lines.get(i), "\n"));
		}

		lines = new Vector();
		for (int i = 0; i < lines2.size(); i++) {
			lines.addAll(splitString((String) lines2.get(i), "\r"));
		}

		for (int i = 0; i < lines.size() - 1; i++) {
			popupHTML.append(wrapHtml((String) lines.get(i)));
			popupHTML.append("<br>");
		}

		popupHTML.append(wrapHtml((String) lines.get(lines.size() - 1)));
	}

	/**
	 * Keeps empty pieces between adjacent separators but drops the empty piece after a final
	 * separator. For example, "a\n\nb\n" split on "\n" gives ["a", "", "b"], and empty input gives
	 * an empty vector.
	 */
	private static Vector splitString(String aLine, String separator) {
		Vector lines = new Vector();

		int lastIndex = 0;
		int index = aLine.indexOf(separator);
		while (index != -1) {
			lines.add(aLine.substring(lastIndex, index));
			lastIndex = index + separator.length();
			index = aLine.indexOf(separator, lastIndex);
		}

		if (lastIndex < aLine.length()) {
			lines.add(aLine.substring(lastIndex));
		}
		
		return lines;
	}

	// Breaks the text into lines of about 50 characters
	public static StringBuffer wrapHtml(String str) {
		// Wraps greedily on single spaces, and runs of spaces collapse because the tokenizer skips
		// them. A token that would pass 50 starts a new line: with 45 characters used, "abcdefgh"
		// (8) gives 53 > 50, so "<br>abcdefgh" is appended and the count becomes 8. An oversized
		// token on an empty line is followed by "<br>", and the count stays 0. The check leaves
		// out the joining space, so a line can reach 51 characters.
		int maxLength = 50;
		int lineLength = 0;
		StringTokenizer st = new StringTokenizer(str, " ");
		StringBuffer wrappedStr = new StringBuffer();
		while (st.hasMoreTokens()) {
			String token = st.nextToken();

			if (lineLength + token.length() > maxLength) {
				if (lineLength == 0) {
					wrappedStr.append(token);
					wrappedStr.append("<br>");
				} else {
					wrappedStr.append("<br>");
					wrappedStr.append(token);

					lineLength = token.length();
				}
			} else {
				if (lineLength > 0) {
					wrappedStr.append(' ');
					lineLength += 1;
				}

				wrappedStr.append(token);
				lineLength += token.length();
			}
		}
		return wrappedStr;
	}

	/**
	 * Offers a save dialog named after the document plus " Comment.txt", and returns quietly if
	 * the user cancels. It writes CRLF lines: "Page n" for each page node, then for each comment a
	 * tab-indented "author date - subject" header, its note lines, "Marked" and its replies. An
	 * IOException is shown through the viewer's error dialog.
	 */
	public static void exportCommentsText(PdfViewer jpv) {
		if (!hasDocument(jpv)) {
			return;
		}

		File aFile = FileDialogs.showFileDialogForExtensions(
				jpv, 
				FileDialogs.getDocumentBaseName(jpv.getDocument()) 
				+ " Comment.txt", 
				true,
				FileDialogs.MODE_SAVE,
				new String[]{"txt"},
				"txt");
		
		if (aFile == null) {
			return;
		}

		try {
			FileWriter fw = new FileWriter(aFile);
			// Page nodes are the root's children, with the page label as user object. Their
			// children carry Annotation2 objects.
			DefaultMutableTreeNode root = (DefaultMutableTreeNode) jpv.annotationsAccess().getTree().getModel().getRoot();
			if (root != null && root.children() != null) {
				Enumeration<?> pages = root.children();
				while (pages.hasMoreElements()) {
					DefaultMutableTreeNode pageNode = (DefaultMutableTreeNode) pages.nextElement();

					fw.write("Page " + pageNode.getUserObject() + "\r\n");
					Enumeration<?> comments = pageNode.children();
					while (comments.hasMoreElements()) {
						DefaultMutableTreeNode commentNode = (DefaultMutableTreeNode) comments.nextElement();
						Annotation2 ci = (Annotation2) commentNode.getUserObject();

						// When the title is null, the author part is left out entirely, and the
						// date follows the tab directly.
						String author = ci.getTitle() == null ? "" : ci.getTitle() + " ";
						fw.write("\t" + author + ci.getDate() + " - " + ci.getSubject() + "\r\n");

						if (!ObjectUtils.isEmpty(ci.getContents())) {
							// The pattern splits on all three line-break styles. The first line
							// gets a "Note: " prefix, and later lines are indented to the same
							// depth.
							String[] noteLines = ci.getContents().split("\\r\\n|\\n|\\r");
							fw.write("\t\tNote: " + noteLines[0] + "\r\n");
							for (int i = 1; i < noteLines.length; i++) {
								fw.write("\t\t" + noteLines[i] + "\r\n");
							}
						}

						if (((Annotation2) ci).hasMarkedState()) {
							fw.write("\t\tMarked\r\n");
						}

						Vector replyTexts = collectReplyText((Annotation2) ci);
						for (int i = 0; i < replyTexts.size(); i++) {
							fw.write("\t\t" + replyTexts.get(i) + "\r\n");
						}
					}
				}
			}

			fw.flush();
			fw.close();
		} catch (IOException ex) {
			jpv.showError(Messages.DEFAULT.getMessage("AnnotExportError"), ex);
		}
	}

	/**
	 * Groups map a key to a Vector of StickyNoteAnnotation replies. The "Marked" group is skipped
	 * because marked state is written separately through hasMarkedState. Each reply becomes "state
	 * - title date", in the TreeMap's sorted key order.
	 */
	private static Vector collectReplyText(Annotation2 ann) {
		Vector<String> texts = new Vector<String>();

		TreeMap groups = ann.getGroups();
		if (groups != null) {
			Set keySet = groups.keySet();
			for (Object key : keySet) {
				if (key != null && !key.equals("Marked")) {
					Vector replies = (Vector) groups.get(key);
					for (int i = 0; i < replies.size(); i++) {
						StickyNoteAnnotation sna = (StickyNoteAnnotation) replies.get(i);
						texts.add(ReviewStateNames.getStateName(sna.getState()) + " - " + sna.getTitle() + " " + sna.getDate());
					}
				}
			}
		}

		return texts;
	}

	/**
	 * Follows the same tree walk as the text export and writes comments, page and comment
	 * elements. A comment with reviews gets review children and a closing tag; a comment without
	 * them is self-closed. Any Exception, not only IOException, is reported through the viewer.
	 */
	public static void exportCommentsXml(PdfViewer jpv) {
		if (!hasDocument(jpv)) {
			return;
		}

		File aFile = FileDialogs.showFileDialogForExtensions(
				jpv, 
				FileDialogs.getDocumentBaseName(jpv.getDocument())
				+ " Comments.xml",
				true, 
				FileDialogs.MODE_SAVE,
				new String[]{"xml"},
				"xml");
		
		if (aFile == null) {
			return;
		}

		try {
			FileWriter fw = new FileWriter(aFile);
			fw.write("<?xml version=\"1.0\"?>\r\n");
			fw.write("<comments>\r\n");

			DefaultMutableTreeNode root = (DefaultMutableTreeNode) jpv.annotationsAccess().getTree().getModel().getRoot();
			if (root != null && root.children() != null) {
				Enumeration<?> pages = root.children();
				while (pages.hasMoreElements()) {
					DefaultMutableTreeNode pageNode = (DefaultMutableTreeNode) pages.nextElement();

					fw.write("\t<page pageNumber=\"" + pageNode.getUserObject() + "\">\r\n");
					Enumeration<?> comments = pageNode.children();
					while (comments.hasMoreElements()) {
						DefaultMutableTreeNode commentNode = (DefaultMutableTreeNode) comments.nextElement();
						Annotation2 ci = (Annotation2) commentNode.getUserObject();

						// A null title leaves out the author attribute instead of writing "null".
						String author = ci.getTitle() == null ? "" : " author=\"" + escapeXml(ci.getTitle()) + "\"";
						fw.write("\t\t<comment" + author + " date=\"" + ci.getDate() + "\" subject=\"" + escapeXml(ci.getSubject()) + "\" type=\""
								+ ci.getTypeName() + "\" marked=\"" + ((Annotation2) ci).hasMarkedState() + "\"");
						if (!ObjectUtils.isEmpty(ci.getContents())) {
							fw.write(" contents=\"" + escapeXml(ci.getContents()) + "\"");
						}

						// Whether reviews exist decides whether the open tag is closed with ">" or
						// with "/>".
						Vector reply = collectReviewXml((Annotation2) ci);
						if (reply.size() > 0) {
							fw.write(">\r\n");
							for (int i = 0; i < reply.size(); i++) {
								fw.write(reply.get(i).toString());
							}
							fw.write("\t\t</comment>\r\n");
						} else {
							fw.write("/>\r\n");
						}
					}
					fw.write("\t</page>\r\n");
				}
			}

			fw.write("</comments>");
			fw.flush();
			fw.close();
		} catch (Exception ex) {
			jpv.showError(Messages.DEFAULT.getMessage("AnnotExportError"), ex);
		}
	}

	/**
	 * Selects the same replies as collectReplyText, in the same key order. Each one becomes an
	 * indented review element with its author escaped.
	 */
	private static Vector collectReviewXml(Annotation2 ci) {
		Vector<String> texts = new Vector<String>();

		TreeMap groups = ci.getGroups();
		if (groups != null) {
			Set keySet = groups.keySet();
			for (Object key : keySet) {
				if (key != null && !key.equals("Marked")) {
					Vector replies = (Vector) groups.get(key);
					for (int i = 0; i < replies.size(); i++) {
						StickyNoteAnnotation sna = (StickyNoteAnnotation) replies.get(i);
						texts.add("\t\t\t<review author=\"" + escapeXml(sna.getTitle()) + "\" date=\"" + sna.getDate() + "\" state=\""
								+ ReviewStateNames.getStateName(sna.getState()) + "\"/>\r\n");
					}
				}
			}
		}
		return texts;
	}

	// Escapes characters that would break an XML attribute value
	private static String escapeXml(Object value) {
		// String.valueOf turns null into the text "null". '&' is replaced first, so the entities
		// added by later replacements are not escaped again. For example, a<"b"&c becomes
		// a&lt;&quot;b&quot;&amp;c.
		String text = String.valueOf(value);
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/**
	 * With no document loaded, shows the "NoDocumentOpen" message and returns false, so both
	 * exports stop before any file dialog opens.
	 */
	private static boolean hasDocument(PdfViewer jpv) {
		if (jpv.getDocument() == null) {
			jpv.showMessage(Messages.DEFAULT.getMessage("NoDocumentOpen"));
			return false;
		}
		return true;
	}

}
