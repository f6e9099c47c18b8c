/*
 * Holds one bare PDF token, either a file-syntax keyword or a content-stream operator, as its
 * text. The constants name the recognised values, and OPERATOR_POOL maps each pooled value to the
 * identical String constant. A token writes nothing, yields no tree node, and equals another token
 * with the same text.
 */
package com.solvalio.pdf.objects;

import com.solvalio.xml.PropertyNode;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.encryption.StandardSecurityHandler;
import com.solvalio.pdf.stream.CountingOutputStream;

import java.io.IOException;
import java.util.Hashtable;

public class PdfToken extends PdfObject {

	/**
	 * File-structure tokens: dictionary and array delimiters, cross-reference and trailer
	 * keywords, object and stream framing, and R for indirect references.
	 */
	public static final String DICT_OPEN = "<<"; //$NON-NLS-1$
	public static final String DICT_CLOSE = ">>"; //$NON-NLS-1$
	public static final String ARRAY_OPEN = "["; //$NON-NLS-1$
	public static final String ARRAY_CLOSE = "]"; //$NON-NLS-1$
	public static final String XREF = "xref";
	public static final String TRAILER = "trailer";
	public static final String STARTXREF = "startxref";
	public static final String OBJ = "obj"; //$NON-NLS-1$
	public static final String ENDOBJ = "endobj"; //$NON-NLS-1$
	public static final String REF = "R"; //$NON-NLS-1$
	public static final String STREAM = "stream"; //$NON-NLS-1$
	public static final String ENDSTREAM = "endstream"; //$NON-NLS-1$

	/**
	 * Path-painting operators: S strokes, and s closes the path before stroking. f and F fill
	 * using the nonzero winding rule, and a trailing * switches to even-odd. B and b fill and
	 * stroke, with b closing the path first.
	 */
	public static final String STROKE = "S"; //$NON-NLS-1$
	public static final String CLOSE_STROKE = "s"; //$NON-NLS-1$
	public static final String FILL = "f"; //$NON-NLS-1$
	public static final String FILL_OLD = "F"; //$NON-NLS-1$
	public static final String FILL_EVEN_ODD = "f*"; //$NON-NLS-1$
	public static final String FILL_STROKE = "B"; //$NON-NLS-1$
	public static final String FILL_STROKE_EVEN_ODD = "B*"; //$NON-NLS-1$
	public static final String CLOSE_FILL_STROKE = "b"; //$NON-NLS-1$
	public static final String CLOSE_FILL_STROKE_EVEN_ODD = "b*"; //$NON-NLS-1$
	public static final String END_PATH = "n";
	/**
	 * sh paints a shading directly, without any path.
	 */
	public static final String SHADE = "sh";
	/**
	 * END_PATH_ALT repeats the value n, and FILL_ALT below repeats f, so each pair shares one key
	 * in OPERATOR_POOL.
	 */
	public static final String END_PATH_ALT = "n"; //$NON-NLS-1$
	public static final String FILL_ALT = "f"; //$NON-NLS-1$
	/**
	 * Colour operators: upper case sets the stroking colour and lower case the fill colour. They
	 * cover RGB, gray, CMYK, colours in the current space (SC/sc, SCN/scn) and the colour space
	 * itself (CS/cs).
	 */
	public static final String RGB_FILL = "rg"; //$NON-NLS-1$
	public static final String RGB_STROKE = "RG"; //$NON-NLS-1$
	public static final String GRAY_FILL = "g"; //$NON-NLS-1$
	public static final String GRAY_STROKE = "G"; //$NON-NLS-1$
	public static final String CMYK_FILL = "k"; //$NON-NLS-1$
	public static final String CMYK_STROKE = "K"; //$NON-NLS-1$
	public static final String COLOR_STROKE = "SC"; //$NON-NLS-1$
	public static final String COLOR_FILL = "sc"; //$NON-NLS-1$
	public static final String SCN_STROKE = "SCN"; //$NON-NLS-1$
	public static final String SCN_FILL = "scn"; //$NON-NLS-1$
	public static final String CS_STROKE = "CS"; //$NON-NLS-1$
	public static final String CS_FILL = "cs"; //$NON-NLS-1$

	/**
	 * Begin and end of a text object.
	 */
	public static final String BT = "BT"; //$NON-NLS-1$
	public static final String ET = "ET"; //$NON-NLS-1$

	/**
	 * Text positioning and state: Td, TD, Tm and T* move the text line, while Tc, Tw, Tz, TL, Tf,
	 * Tr and Ts set character and word spacing, horizontal scale, leading, font, rendering mode
	 * and rise.
	 */
	public static final String TD_MOVE = "Td"; //$NON-NLS-1$
	public static final String TD_MOVE_LEADING = "TD"; //$NON-NLS-1$
	public static final String TM = "Tm"; //$NON-NLS-1$
	public static final String T_STAR = "T*"; //$NON-NLS-1$
	public static final String TC = "Tc"; //$NON-NLS-1$
	public static final String TW = "Tw"; //$NON-NLS-1$
	public static final String TZ = "Tz"; //$NON-NLS-1$
	public static final String TL = "TL"; //$NON-NLS-1$
	public static final String TF = "Tf"; //$NON-NLS-1$
	public static final String TR = "Tr"; //$NON-NLS-1$
	public static final String TS = "Ts"; //$NON-NLS-1$
	/**
	 * Text showing: Tj shows one string; ' and " first move to the next line, and " also sets
	 * spacing. TJ shows an array mixing strings and position adjustments.
	 */
	public static final String TJ = "Tj"; //$NON-NLS-1$
	public static final String QUOTE = "'"; //$NON-NLS-1$
	public static final String DQUOTE = "\""; //$NON-NLS-1$
	public static final String TJ_ARRAY = "TJ"; //$NON-NLS-1$
	/**
	 * Glyph width operators used inside Type 3 font glyph procedures.
	 */
	public static final String D0 = "d0"; //$NON-NLS-1$
	public static final String D1 = "d1"; //$NON-NLS-1$
	/**
	 * q and Q save and restore the graphics state; cm concatenates a matrix onto the current
	 * transformation matrix.
	 */
	public static final String SAVE = "q"; //$NON-NLS-1$
	public static final String RESTORE = "Q"; //$NON-NLS-1$
	public static final String CM = "cm"; //$NON-NLS-1$

	/**
	 * Operators that set line width, cap, join, miter limit, dash pattern, rendering intent and
	 * flatness.
	 */
	public static final String LINE_WIDTH = "w"; //$NON-NLS-1$
	public static final String LINE_CAP = "J"; //$NON-NLS-1$
	public static final String LINE_JOIN = "j"; //$NON-NLS-1$
	public static final String MITER_LIMIT = "M"; //$NON-NLS-1$
	public static final String DASH = "d"; //$NON-NLS-1$
	public static final String RENDER_INTENT = "ri"; // $NON-NLS-1$
	public static final String FLATNESS = "i"; // $NON-NLS-1$

	/**
	 * gs applies a named graphics state parameter dictionary; Do paints a named XObject.
	 */
	public static final String EXT_GSTATE = "gs";
	public static final String XOBJECT = "Do";

	// Constants for Path Operators
	public static final String MOVE_TO = "m"; //$NON-NLS-1$
	public static final String LINE_TO = "l"; //$NON-NLS-1$
	public static final String CURVE_TO = "c"; //$NON-NLS-1$
	public static final String CURVE_V = "v"; //$NON-NLS-1$
	public static final String CURVE_Y = "y"; //$NON-NLS-1$
	public static final String RECT = "re"; //$NON-NLS-1$
	public static final String CLOSE_PATH = "h"; //$NON-NLS-1$
	/**
	 * W and W* make the current path the clipping path, using nonzero and even-odd rules
	 * respectively.
	 */
	public static final String CLIP = "W"; //$NON-NLS-1$
	public static final String CLIP_EVEN_ODD = "W*"; //$NON-NLS-1$

	// Constants for inline images
	public static final String INLINE_IMAGE_BEGIN = "BI"; //$NON-NLS-1$
	public static final String INLINE_IMAGE_END = "EI"; //$NON-NLS-1$
	public static final String INLINE_IMAGE_DATA = "ID"; //$NON-NLS-1$

	// Marked content operations
	public static final String MARKED_CONTENT_BMC = "BMC"; //$NON-NLS-1$
	public static final String MARKED_CONTENT_BDC = "BDC"; //$NON-NLS-1$
	public static final String MARKED_CONTENT_END = "EMC"; //$NON-NLS-1$

	// Compatibility section
	public static final String COMPAT_BEGIN = "BX"; //$NON-NLS-1$
	public static final String COMPAT_END = "EX"; //$NON-NLS-1$

	// Marked content point
	public static final String MP = "MP";
	// Marked content point w/ dict operator
	public static final String DP = "DP";

	/**
	 * CA through TR2 are keys of a graphics state parameter dictionary rather than operators. None
	 * of them is put into OPERATOR_POOL, and TRANSFER's "TR" is a different string from TR's "Tr".
	 */
	public static final String CA_STROKE = "CA";
	public static final String CA_FILL = "ca";

	public static final String BLEND_MODE = "BM";
	public static final String SMASK = "SMask";

	public static final String HALFTONE = "HT";
	public static final String TRANSFER = "TR";
	public static final String TRANSFER2 = "TR2";

	/**
	 * End-of-file marker; the %% prefix is part of the value.
	 */
	public static final String EOF_MARKER = "%%EOF"; //$NON-NLS-1$

	/**
	 * Braces delimit PostScript calculator function bodies.
	 */
	public static final String BRACE_OPEN = "{"; //$NON-NLS-1$
	public static final String BRACE_CLOSE = "}"; //$NON-NLS-1$

	public static final String VERYPDF_DOMAIN = "verypdf.com";

	/**
	 * header constant
	 */
	public static final String PDF_HEADER = "PDF";
	/**
	 * Pool of known PDF token values.
	 */
	private static final Hashtable OPERATOR_POOL = new Hashtable();

	static {
		// Each put uses the same constant as key and value, so a lookup by equal text returns the
		// shared constant instance.
		OPERATOR_POOL.put(DICT_OPEN, DICT_OPEN);
		OPERATOR_POOL.put(DICT_CLOSE, DICT_CLOSE);
		OPERATOR_POOL.put(ARRAY_OPEN, ARRAY_OPEN);
		OPERATOR_POOL.put(ARRAY_CLOSE, ARRAY_CLOSE);
		OPERATOR_POOL.put(XREF, XREF);
		OPERATOR_POOL.put(TRAILER, TRAILER);
		OPERATOR_POOL.put(STARTXREF, STARTXREF);
		OPERATOR_POOL.put(OBJ, OBJ);
		OPERATOR_POOL.put(ENDOBJ, ENDOBJ);
		OPERATOR_POOL.put(REF, REF);
		OPERATOR_POOL.put(STREAM, STREAM);
		OPERATOR_POOL.put(ENDSTREAM, ENDSTREAM);
		OPERATOR_POOL.put(STROKE, STROKE);
		OPERATOR_POOL.put(CLOSE_STROKE, CLOSE_STROKE);
		OPERATOR_POOL.put(FILL, FILL);
		OPERATOR_POOL.put(FILL_OLD, FILL_OLD);
		OPERATOR_POOL.put(FILL_EVEN_ODD, FILL_EVEN_ODD);
		OPERATOR_POOL.put(FILL_STROKE_EVEN_ODD, FILL_STROKE_EVEN_ODD);
		OPERATOR_POOL.put(CLOSE_FILL_STROKE_EVEN_ODD, CLOSE_FILL_STROKE_EVEN_ODD);
		OPERATOR_POOL.put(FILL_STROKE, FILL_STROKE);
		OPERATOR_POOL.put(CLOSE_FILL_STROKE, CLOSE_FILL_STROKE);
		OPERATOR_POOL.put(END_PATH, END_PATH);
		OPERATOR_POOL.put(SHADE, SHADE);
		OPERATOR_POOL.put(RGB_FILL, RGB_FILL);
		OPERATOR_POOL.put(RGB_STROKE, RGB_STROKE);
		OPERATOR_POOL.put(GRAY_FILL, GRAY_FILL);
		OPERATOR_POOL.put(GRAY_STROKE, GRAY_STROKE);
		OPERATOR_POOL.put(CMYK_FILL, CMYK_FILL);
		OPERATOR_POOL.put(CMYK_STROKE, CMYK_STROKE);
		OPERATOR_POOL.put(COLOR_STROKE, COLOR_STROKE);
		OPERATOR_POOL.put(COLOR_FILL, COLOR_FILL);
		OPERATOR_POOL.put(SCN_STROKE, SCN_STROKE);
		OPERATOR_POOL.put(SCN_FILL, SCN_FILL);
		OPERATOR_POOL.put(CS_STROKE, CS_STROKE);
		OPERATOR_POOL.put(CS_FILL, CS_FILL);
		OPERATOR_POOL.put(BT, BT);
		OPERATOR_POOL.put(ET, ET);
		OPERATOR_POOL.put(TD_MOVE, TD_MOVE);
		OPERATOR_POOL.put(TD_MOVE_LEADING, TD_MOVE_LEADING);
		OPERATOR_POOL.put(TM, TM);
		OPERATOR_POOL.put(T_STAR, T_STAR);
		OPERATOR_POOL.put(TC, TC);
		OPERATOR_POOL.put(TW, TW);
		OPERATOR_POOL.put(TZ, TZ);
		OPERATOR_POOL.put(TL, TL);
		OPERATOR_POOL.put(TF, TF);
		OPERATOR_POOL.put(TR, TR);
		OPERATOR_POOL.put(TS, TS);
		OPERATOR_POOL.put(TJ, TJ);
		OPERATOR_POOL.put(QUOTE, QUOTE);
		OPERATOR_POOL.put(DQUOTE, DQUOTE);
		OPERATOR_POOL.put(TJ_ARRAY, TJ_ARRAY);
		OPERATOR_POOL.put(D0, D0);
		OPERATOR_POOL.put(D1, D1);
		OPERATOR_POOL.put(SAVE, SAVE);
		OPERATOR_POOL.put(RESTORE, RESTORE);
		OPERATOR_POOL.put(CM, CM);
		OPERATOR_POOL.put(LINE_WIDTH, LINE_WIDTH);
		OPERATOR_POOL.put(LINE_CAP, LINE_CAP);
		OPERATOR_POOL.put(LINE_JOIN, LINE_JOIN);
		OPERATOR_POOL.put(MITER_LIMIT, MITER_LIMIT);
		OPERATOR_POOL.put(DASH, DASH);
		OPERATOR_POOL.put(RENDER_INTENT, RENDER_INTENT);
		OPERATOR_POOL.put(FLATNESS, FLATNESS);
		OPERATOR_POOL.put(EXT_GSTATE, EXT_GSTATE);
		OPERATOR_POOL.put(XOBJECT, XOBJECT);
		OPERATOR_POOL.put(MOVE_TO, MOVE_TO);
		OPERATOR_POOL.put(LINE_TO, LINE_TO);
		OPERATOR_POOL.put(CURVE_TO, CURVE_TO);
		OPERATOR_POOL.put(CURVE_V, CURVE_V);
		OPERATOR_POOL.put(CURVE_Y, CURVE_Y);
		OPERATOR_POOL.put(RECT, RECT);
		OPERATOR_POOL.put(CLOSE_PATH, CLOSE_PATH);
		OPERATOR_POOL.put(CLIP, CLIP);
		OPERATOR_POOL.put(CLIP_EVEN_ODD, CLIP_EVEN_ODD);
		OPERATOR_POOL.put(COMPAT_BEGIN, COMPAT_BEGIN);
		OPERATOR_POOL.put(COMPAT_END, COMPAT_END);
		OPERATOR_POOL.put(MARKED_CONTENT_BMC, MARKED_CONTENT_BMC);
		OPERATOR_POOL.put(MARKED_CONTENT_BDC, MARKED_CONTENT_BDC);
		OPERATOR_POOL.put(MARKED_CONTENT_END, MARKED_CONTENT_END);
		OPERATOR_POOL.put(MP, MP);
		OPERATOR_POOL.put(DP, DP);
		OPERATOR_POOL.put(INLINE_IMAGE_BEGIN, INLINE_IMAGE_BEGIN);
		OPERATOR_POOL.put(INLINE_IMAGE_END, INLINE_IMAGE_END);
		OPERATOR_POOL.put(INLINE_IMAGE_DATA, INLINE_IMAGE_DATA);
		// These keys, n and f, are already present from END_PATH and FILL, so Hashtable keeps one
		// entry each and the values stay the same.
		OPERATOR_POOL.put(FILL_ALT, FILL_ALT);
		OPERATOR_POOL.put(END_PATH_ALT, END_PATH_ALT);
		OPERATOR_POOL.put(EOF_MARKER, EOF_MARKER);
		OPERATOR_POOL.put(BRACE_OPEN, BRACE_OPEN);
		OPERATOR_POOL.put(BRACE_CLOSE, BRACE_CLOSE);
		OPERATOR_POOL.put(PDF_HEADER, PDF_HEADER);
		OPERATOR_POOL.put(VERYPDF_DOMAIN, VERYPDF_DOMAIN);
	}

	/**
	 * Token text; it stays null after the protected constructor until a subclass assigns it.
	 */
	protected String value;

	protected PdfToken() {
		// Default
	}

	/**
	 * Stores the text as given; it is not checked against OPERATOR_POOL.
	 */
	public PdfToken(String value) throws PDFException {
		this.value = value;
	}

	public String getValue(){
		return value;
	}

	public String toString(){
		return value;
	}

	/**
	 * Exact, case-sensitive match; a null name throws NullPointerException.
	 */
	public boolean matchesName(String name){
		return name.equals(value);
	}

	/**
	 * Writes nothing, so serializing a token through this method adds no bytes.
	 */
	public void writeTo(CountingOutputStream out, StandardSecurityHandler secHandler, int objNum, int genNum) throws IOException, PDFException {
	}

	/**
	 * No output, matching writeTo.
	 */
	public void writeContent(ContentStream writer) {
	}

	/**
	 * Compares text only; any other object type, including null, gives false.
	 */
	public boolean equalsValue(PdfObject objStack) {
		if (objStack instanceof PdfToken) {
			return this.value.equals(((PdfToken)objStack).value);
		}

		return false;
	}

	/**
	 * Returns null, so a token contributes no node when a property tree is built.
	 */
	public PropertyNode toTree(String label) throws PDFException{
		return null;
	}
}
