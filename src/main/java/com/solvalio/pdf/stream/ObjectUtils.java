package com.solvalio.pdf.stream;

import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.security.SecureRandom;
import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;

import javax.swing.JOptionPane;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PDFBoolean;
import com.solvalio.pdf.objects.PDFName;
import com.solvalio.pdf.objects.PDFNull;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfObject;

/**
 * Static helpers for values that may be PDF objects, wrappers or strings. Many callers use
 * different names for the same helper; the synonyms share one body.
 */
public class ObjectUtils {
	public static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

	public static final Color HINT_TEXT_COLOR = Color.GRAY;

	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * A failed resolve becomes null, so the lenient converters give their default instead of
	 * throwing.
	 */
	private static PdfObject resolved(PdfObject o) {
		try {
			return o.resolve();
		} catch (PDFException e) {
			return null;
		}
	}

	/**
	 * The text of a name, string or other value; null stays null.
	 */
	private static String text(Object o) {
		if (o instanceof PdfObject)
			o = resolved((PdfObject) o);
		if (o == null)
			return null;
		if (o instanceof PDFName)
			return ((PDFName) o).getName();
		if (o instanceof PDFString)
			return ((PDFString) o).getString();
		return o.toString();
	}

	// numbers

	/**
	 * A number from a PDF object, a Number or a string; 0 when there is none.
	 */
	public static int toInt(Object o) {
		return toIntOrDefault(o, 0);
	}

	public static int getInt(Object o) {
		return toInt(o);
	}

	public static int toNumber(Object o) {
		return toInt(o);
	}

	public static int toIntOrDefault(Object o, int def) {
		if (o instanceof PdfObject) {
			PdfObject r = resolved((PdfObject) o);
			return r == null ? def : r.getInt();
		}
		if (o instanceof Number)
			return ((Number) o).intValue();
		if (o == null)
			return def;
		// An integer is tried first, then a decimal truncated toward zero: " 3.9 " gives 3, "-2.5"
		// gives -2, "1e3" gives 1000; the cast clamps values beyond the int range.
		try {
			return Integer.parseInt(o.toString().trim());
		} catch (NumberFormatException e) {
			try {
				return (int) Double.parseDouble(o.toString().trim());
			} catch (NumberFormatException e2) {
				return def;
			}
		}
	}

	public static int parseInt(String s, int def) {
		return toIntOrDefault(s, def);
	}

	/**
	 * @return def for null or a PDF null, else toDouble(o)
	 */
	public static double toDouble(Object o, double def) {
		return o == null || o instanceof PDFNull ? def : toDouble(o);
	}

	public static double toDouble(Object o) {
		if (o instanceof PdfObject) {
			PdfObject r = resolved((PdfObject) o);
			// Unlike toIntOrDefault there is no default here: an unresolvable object gives 0.
			return r == null ? 0 : r.getDouble();
		}
		if (o instanceof Number)
			return ((Number) o).doubleValue();
		if (o == null)
			return 0;
		try {
			// Double.parseDouble also accepts forms such as "1e3", "NaN" and "Infinity".
			return Double.parseDouble(o.toString().trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public static double getDouble(Object o) {
		return toDouble(o);
	}

	public static double parseDouble(String s) {
		return toDouble(s);
	}

	public static float toFloat(Object o) {
		return (float) toDouble(o);
	}

	public static float getFloat(Object o) {
		return toFloat(o);
	}

	public static float clampFloat(Object o, float min, float max) {
		// clampFloat("1.5", 0, 1) gives 1; an unreadable value becomes 0 before clamping.
		return Math.max(min, Math.min(max, toFloat(o)));
	}

	/**
	 * The numbers of a PDF array; null for anything else.
	 */
	public static float[] toFloatArray(Object o) throws PDFException {
		// Unlike the other helpers, a resolve failure here is thrown to the caller.
		if (o instanceof PdfObject)
			o = ((PdfObject) o).resolve();
		if (!(o instanceof PdfArray))
			return null;
		PdfArray a = (PdfArray) o;
		float[] res = new float[a.size()];
		for (int i = 0; i < res.length; i++)
			res[i] = toFloat(a.getResolved(i));
		return res;
	}

	// booleans

	public static boolean toBoolean(Object o, boolean def) {
		if (o instanceof PdfObject)
			o = resolved((PdfObject) o);
		if (o instanceof PDFBoolean)
			return ((PDFBoolean) o).getValue();
		if (o instanceof Boolean)
			return ((Boolean) o).booleanValue();
		// Only "true" and "false" count, ignoring case and surrounding spaces; "1" or "yes" give
		// def.
		if (o instanceof String) {
			String s = ((String) o).trim();
			if (s.equalsIgnoreCase("true"))
				return true;
			if (s.equalsIgnoreCase("false"))
				return false;
		}
		return def;
	}

	public static boolean toBooleanOrDefault(Object o, boolean def) {
		return toBoolean(o, def);
	}

	public static boolean getBoolean(Object o, boolean def) {
		return toBoolean(o, def);
	}

	public static boolean isTrue(Object o) {
		return toBoolean(o, false);
	}

	// emptiness and text

	public static boolean isNull(Object o) {
		return o == null;
	}

	/**
	 * True for null, an empty string and an empty collection or map.
	 */
	public static boolean isEmpty(Object o) {
		if (o == null)
			return true;
		if (o instanceof String)
			return ((String) o).length() == 0;
		if (o instanceof Collection)
			return ((Collection) o).isEmpty();
		if (o instanceof Map)
			return ((Map) o).isEmpty();
		// Any other type, PDF objects included, gives false.
		return false;
	}

	public static boolean isNullOrEmpty(Object o) {
		return isEmpty(o);
	}

	public static String asString(Object o) {
		return text(o);
	}

	public static String toText(Object o) {
		return text(o);
	}

	public static String nonNull(Object o) {
		String s = text(o);
		// Null and an unresolvable reference both give "".
		return s == null ? "" : s;
	}

	public static String toNonNull(Object o) {
		return nonNull(o);
	}

	public static String nullToEmpty(Object o) {
		return nonNull(o);
	}

	public static String toDisplayString(Object o) {
		return nonNull(o);
	}

	public static String toDisplayText(Object o) {
		return nonNull(o);
	}

	public static String normalizeText(Object o) {
		return nonNull(o);
	}

	/**
	 * Escapes a value for an XML attribute; each character replaced is added to replaced when
	 * that is not null.
	 */
	public static String escapeText(String s, Vector replaced) {
		if (s == null)
			return "";
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// Only these four characters are replaced; an apostrophe is kept, so the result
			// belongs in a double-quoted attribute.
			String r = c == '&' ? "&amp;" : c == '<' ? "&lt;" : c == '>' ? "&gt;" : c == '"' ? "&quot;" : null;
			if (r == null) {
				sb.append(c);
			} else {
				sb.append(r);
				// One entry per occurrence, so repeated characters appear more than once.
				if (replaced != null)
					replaced.addElement(Character.valueOf(c));
			}
		}
		return sb.toString();
	}

	// comparisons

	/**
	 * Equal when both are null, identical, equal, or have the same text (names and strings by
	 * their text).
	 */
	public static boolean isEqual(Object a, Object b) {
		if (a == b)
			return true;
		if (a == null || b == null)
			return false;
		if (a.equals(b))
			return true;
		// Tried only after equals fails, so a PDFName, a PDFString and a String with the same text
		// are equal; case still counts here.
		if (isText(a) && isText(b))
			return text(a).equals(text(b));
		return false;
	}

	private static boolean isText(Object o) {
		return o instanceof String || o instanceof PDFName || o instanceof PDFString;
	}

	public static boolean equals(Object a, Object b) {
		return isEqual(a, b);
	}

	public static boolean equal(Object a, Object b) {
		return isEqual(a, b);
	}

	public static boolean areEqual(Object a, Object b) {
		return isEqual(a, b);
	}

	public static boolean equalsSafe(Object a, Object b) {
		return isEqual(a, b);
	}

	public static boolean stringsEqual(Object a, Object b) {
		return isEqual(a, b);
	}

	public static boolean stringEquals(Object a, Object b) {
		return isEqual(a, b);
	}

	public static boolean isSameString(Object a, Object b) {
		return isEqual(a, b);
	}

	public static boolean isSame(Object a, Object b) {
		return isEqual(a, b);
	}

	public static boolean equalsValue(Object a, Object b) {
		return isEqual(a, b);
	}

	public static boolean equalsText(Object a, Object b) {
		return isEqual(a, b);
	}

	public static boolean equalsExact(Object a, Object b) {
		return isEqual(a, b);
	}

	public static boolean matchesKey(Object a, Object b) {
		return isEqual(a, b);
	}

	public static boolean matches(Object a, Object b) {
		return isEqual(a, b);
	}

	/**
	 * Text equality ignoring case; PDF names are compared this way throughout the library.
	 */
	public static boolean equalsIgnoreCase(Object a, Object b) {
		String s = text(a), t = text(b);
		// Two nulls are equal; a single null is not, since equalsIgnoreCase(null) is false.
		return s == null ? t == null : s.equalsIgnoreCase(t);
	}

	public static boolean isEqualIgnoreCase(Object a, Object b) {
		return equalsIgnoreCase(a, b);
	}

	public static boolean sameText(Object a, Object b) {
		return equalsIgnoreCase(a, b);
	}

	public static boolean nameEquals(Object a, Object b) {
		return equalsIgnoreCase(a, b);
	}

	public static boolean namesEqual(Object a, Object b) {
		return equalsIgnoreCase(a, b);
	}

	public static boolean equalsName(Object a, Object b) {
		return equalsIgnoreCase(a, b);
	}

	public static boolean isName(Object a, Object b) {
		return equalsIgnoreCase(a, b);
	}

	/**
	 * True when the text of whole contains the text of part.
	 */
	public static boolean contains(Object part, Object whole) {
		String p = text(part), w = text(whole);
		// An empty part is contained in any non-null whole.
		return p != null && w != null && w.indexOf(p) >= 0;
	}

	/**
	 * Colours whose red, green and blue differ by at most 2 each.
	 */
	public static boolean isSimilarColor(Color a, Color b) {
		if (a == null || b == null)
			return a == b;
		// Alpha is not compared; (200,100,50) and (202,98,50) are similar, (203,100,50) is not.
		return Math.abs(a.getRed() - b.getRed()) <= 2 && Math.abs(a.getGreen() - b.getGreen()) <= 2
				&& Math.abs(a.getBlue() - b.getBlue()) <= 2;
	}

	// hex

	public static boolean isHexDigit(int c) {
		// Takes an int so a byte read from a stream can be passed; -1 at end of data is not a
		// digit.
		return (c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F');
	}

	/**
	 * The value of a hex digit, or -1.
	 */
	public static int hexValue(int c) {
		if (c >= '0' && c <= '9')
			return c - '0';
		if (c >= 'a' && c <= 'f')
			return c - 'a' + 10;
		if (c >= 'A' && c <= 'F')
			return c - 'A' + 10;
		return -1;
	}

	public static String toHexByte(int b) {
		// Only the low 8 bits count: 255 and 511 both give "FF".
		return new String(new char[] { HEX_DIGITS[(b >> 4) & 15], HEX_DIGITS[b & 15] });
	}

	public static String toHexString(byte[] bytes) {
		StringBuffer sb = new StringBuffer(bytes.length * 2);
		for (int i = 0; i < bytes.length; i++)
			sb.append(HEX_DIGITS[(bytes[i] >> 4) & 15]).append(HEX_DIGITS[bytes[i] & 15]);
		return sb.toString();
	}

	// ids

	/**
	 * 16 random bytes, for a document /ID.
	 */
	public static byte[] createId() {
		byte[] id = new byte[16];
		RANDOM.nextBytes(id);
		return id;
	}

	public static UUID createUid() {
		return UUID.randomUUID();
	}

	public static String formatUid(UUID uid) {
		return uid.toString();
	}

	public static String newUniqueId() {
		return formatUid(createUid());
	}

	// vectors

	/**
	 * Inserts all of src into dest at index.
	 */
	public static void insertAll(Vector dest, Vector src, int index) {
		// index runs from 0 to dest.size(); the elements from index on move up by src.size().
		dest.addAll(index, src);
	}

	public static void addAll(Vector dest, Vector src, int index) {
		insertAll(dest, src, index);
	}

	public static void appendAll(Vector dest, Vector src, int index) {
		insertAll(dest, src, index);
	}

	public static void insertOperations(Vector dest, Vector src, int index) {
		insertAll(dest, src, index);
	}

	// geometry

	/**
	 * The area shared by a and b; a when b is null.
	 */
	public static Shape intersect(Shape a, Shape b) {
		if (b == null)
			return a;
		// a must not be null unless b is; the result is a new Area even when nothing overlaps.
		Area area = new Area(a);
		area.intersect(new Area(b));
		return area;
	}

	public static Shape intersectPaths(Shape a, Shape b) {
		return intersect(a, b);
	}

	public static Rectangle2D union(Rectangle2D a, Rectangle2D b) {
		if (a == null)
			return b;
		if (b == null)
			return a;
		// Both null gives null.
		return a.createUnion(b);
	}

	/**
	 * Rotation of a w x h box by angle (radians, counter-clockwise in PDF space), moved back into
	 * the positive quadrant; size is the box's extent before rotation seen through the inverse
	 * rotation, used as the BBox of a rotated appearance.
	 */
	public static AffineTransformPair computeRotation(double angle, Rectangle2D r) {
		double w = r.getWidth(), h = r.getHeight();
		AffineTransform rot = AffineTransform.getRotateInstance(angle);
		// Example: angle pi/2 on 100 x 50 gives size (50, -100), a 50 x 100 box whose rotation
		// spans x -100 to 0, so it is shifted 100 right. size keeps its signs.
		Point2D size = AffineTransform.getRotateInstance(-angle).deltaTransform(new Point2D.Double(w, h), null);
		Rectangle2D box = rot.createTransformedShape(
				new Rectangle2D.Double(0, 0, Math.abs(size.getX()), Math.abs(size.getY()))).getBounds2D();
		// Concatenating after the translation makes the rotation act on points first and the shift
		// second.
		AffineTransform at = AffineTransform.getTranslateInstance(-box.getX(), -box.getY());
		at.concatenate(rot);
		return new AffineTransformPair(at, size);
	}

	public static AffineTransformPair createTransform(double angle, Rectangle2D r) {
		return computeRotation(angle, r);
	}

	public static AffineTransformPair getRotationTransform(double angle, Rectangle2D r) {
		return computeRotation(angle, r);
	}

	public static AffineTransformPair createRotation(double angle, Rectangle2D r) {
		return computeRotation(angle, r);
	}

	public static AffineTransformPair rotate(double angle, Rectangle2D r) {
		return computeRotation(angle, r);
	}

	/**
	 * Maps a w x h page, y down from its top (the callers flip PDF space into it first), to device
	 * space turned clockwise by angle and scaled: a rotation and a translation; size is the device
	 * extent.
	 */
	public static AffineTransformPair pageTransform(double angle, double scale, double w, double h) {
		AffineTransform at = AffineTransform.getScaleInstance(scale, scale);
		// Points are rotated, then scaled; angle pi/2 with scale 2 on 100 x 50 spans x -100 to 0
		// and y 0 to 200, so size is 100 x 200 after a shift of 100.
		at.rotate(angle);
		Rectangle2D box = at.createTransformedShape(new Rectangle2D.Double(0, 0, w, h)).getBounds2D();
		AffineTransform res = AffineTransform.getTranslateInstance(-box.getX(), -box.getY());
		res.concatenate(at);
		return new AffineTransformPair(res, new Point2D.Double(box.getWidth(), box.getHeight()));
	}

	public static AffineTransformPair createScaledViewTransform(double angle, double scale, double w, double h) {
		return pageTransform(angle, scale, w, h);
	}

	public static AffineTransformPair unscaledPageTransform(double angle, double w, double h) {
		return pageTransform(angle, 1, w, h);
	}

	public static AffineTransformPair createViewTransform(double angle, double w, double h) {
		return pageTransform(angle, 1, w, h);
	}

	public static AffineTransformPair createPageTransform(double angle, double w, double h) {
		return pageTransform(angle, 1, w, h);
	}

	/**
	 * The frame holding c, or the shared root frame.
	 */
	public static Frame getFrame(Component c) {
		// With no frame among the parents, or a null component, the root frame stands in, so a
		// dialog always has an owner.
		while (c != null && !(c instanceof Frame))
			c = c.getParent();
		return c != null ? (Frame) c : JOptionPane.getRootFrame();
	}
}
