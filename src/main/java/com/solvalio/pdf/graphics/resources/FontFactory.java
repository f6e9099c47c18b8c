/*
 * Builds BaseFontObject instances from PDF font dictionaries and caches them by object reference
 * and size. getFont checks the cache, then loadFontByType dispatches on Subtype. Type3 fonts are
 * built from their own dictionary. Type0 fonts are read by readCIDFont and then backed by either
 * an embedded program or one found by name or by registry and ordering. Simple fonts use an
 * embedded program or a chain of name lookups. buildEncoding merges a font program's encoding with
 * the dictionary's Encoding entry and Differences. When a font or font file cannot be used, a
 * render-hint or Helvetica substitute is returned if PDFErrorHandling allows it, and otherwise a
 * PDFException is thrown.
 */
package com.solvalio.pdf.graphics.resources;

import com.solvalio.cmap.BaseFontObject;
import com.solvalio.fonts.cmap.CIDFontData;
import com.solvalio.fonts.cmap.CIDType0Font;
import com.solvalio.fonts.cmap.CIDType2Font;
import com.solvalio.cmap.CMap;
import com.solvalio.fonts.cmap.CMapLoader;
import com.solvalio.cmap.DerivedFont;
import com.solvalio.fonts.cmap.EmbeddedCIDType0Font;
import com.solvalio.fonts.cmap.EmbeddedCIDType2Font;
import com.solvalio.fonts.cmap.FontMatch;
import com.solvalio.cmap.FontDescriptor;
import com.solvalio.cmap.CidFontMetrics;
import com.solvalio.cmap.FontResource;
import com.solvalio.cmap.FontTextLayout;
import com.solvalio.cmap.GlyphLayout;
import com.solvalio.fonts.cmap.SystemFonts;
import com.solvalio.fonts.cmap.ToUnicodeMap;
import com.solvalio.cmap.Type3Font;
import com.solvalio.fonts.cmap.TrueTypeFontObject;
import com.solvalio.cmap.WidthTable;
import com.solvalio.fonts.cmap.program.FontProgram;
import com.solvalio.fonts.cmap.encoding.FontEncoder;
import com.solvalio.fonts.cmap.encoding.FontEncoderBase;
import com.solvalio.fonts.cmap.encoding.GlyphNames;
import com.solvalio.fonts.cmap.settings.FontSettings;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.PDFRenderHints;
import com.solvalio.pdf.errors.PDFErrorHandling;
import com.solvalio.pdf.objects.PDFCompositeObject;
import com.solvalio.pdf.objects.PDFDictionary;
import com.solvalio.pdf.objects.PDFName;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfInteger;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfReference;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.stream.FontFileCache;
import com.solvalio.pdf.stream.ObjectCache;
import com.solvalio.pdf.stream.ObjectUtils;
import com.solvalio.pdf.stream.PdfConverter;
import com.solvalio.logging.Log;

import java.awt.Font;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Hashtable;

/**
 * Each instance keeps its own font and font-file caches and its own Type3 counter, so fonts are
 * shared only among calls on the same factory.
 */
public class FontFactory {

	/**
	 * Holds built fonts under two kinds of key set by getFont: a base key (the reference, or
	 * reference plus resource name), and that key with ":" and the size appended.
	 */
	private ObjectCache fontCache = new ObjectCache();
	/**
	 * Parsed embedded font programs, keyed by the root reference of their font file stream, so a
	 * stream shared by several font dictionaries is decoded and parsed once.
	 */
	private FontFileCache embeddedFontCache = new FontFileCache();
	/**
	 * Numbers Type3 fonts that have no name entry; it advances only when such a name is made, so
	 * unnamed fonts become Type3-1, Type3-2 and so on.
	 */
	private int type3Counter = 1;
	/**
	 * Created on first use by getFontMapper and read only through that method.
	 */
	private FontMapper fontMapper;

	/**
	 * Dictionary keys and subtype names looked up in font dictionaries; subtype checks compare
	 * through PdfObject.isNamed.
	 */
	private final static String BASEFONT_KEY = "basefont"; //$NON-NLS-1$
	private final static String FIRSTCHAR_KEY = "firstchar"; //$NON-NLS-1$
	private final static String LASTCHAR_KEY = "lastchar"; //$NON-NLS-1$
	private final static String WIDTHS_KEY = "widths"; //$NON-NLS-1$
	private final static String FONTDESCRIPTOR_KEY = "fontdescriptor"; //$NON-NLS-1$
	private final static String MISSINGWIDTH_KEY = "missingwidth"; //$NON-NLS-1$
	private final static String TYPE0_SUBTYPE = "type0"; //$NON-NLS-1$
	private final static String TYPE3_SUBTYPE = "type3"; //$NON-NLS-1$
	private final static String CIDFONTTYPE0_SUBTYPE = "cidfonttype0"; //$NON-NLS-1$
	private final static String CIDFONTTYPE2_SUBTYPE = "cidfonttype2"; //$NON-NLS-1$
	private static final String CID_SYSTEM_INFO_KEY = "CIDSystemInfo"; //$NON-NLS-1$
	private static final String REGISTRY_KEY = "registry";
	private static final String ORDERING_KEY = "ordering";
	private static final String ADOBE_REGISTRY = "Adobe";
	private static final String IDENTITY_ORDERING = "Identity";
	// highest CID value a CID-keyed font can address
	private static final int MAX_CID = 0xFFFF;
	/**
	 * Only handed on, to Type3 fonts and to the FontMapper; the factory never reads it itself.
	 */
	private FontCache resources;

	public FontFactory(FontCache resources) {
		this.resources = resources;
	}

	/**
	 * Passes no resource name, so the font is cached only when its dictionary has a root reference
	 * and its parent is a PdfReference.
	 */
	public BaseFontObject getFont(PDFDictionary fontDict, float fontSize, FontContext context) throws PDFException {
		return getFont(fontDict, fontSize, context, null);
	}

	/**
	 * Returns a cached font when one exists for this key and size, scales a cached font of another
	 * size, or else loads a new one. A FontLoadException during loading is turned into a
	 * substitute font. Dictionaries with no root reference, or with a non-reference parent and no
	 * resource name, are rebuilt on every call.
	 */
	public BaseFontObject getFont(PDFDictionary fontDict, float fontSize, FontContext context, String resourceName) throws PDFException {
		String cacheKey = null;
		Object mapKey = null;
		
		PdfReference ref = fontDict.getRoot();
		PDFCompositeObject parent = fontDict.getParent();
		
		// fonts that are not referenced directly are only cached under their resource name
		if (ref != null) {
			if (!(parent instanceof PdfReference)) {
				if (resourceName != null) {
					// Example: for a reference printing as R, resource name F1 and size 12, mapKey
					// is "R:F1" and cacheKey is "R:F1:12.0".
					mapKey = new StringBuffer().append(ref.toString()).append(":").append(resourceName).toString();
					cacheKey = new StringBuffer().append(mapKey).append(":").append(fontSize).toString();
				}
			} else {
				mapKey = ref;
				cacheKey = new StringBuffer().append(mapKey).append(":").append(fontSize).toString(); //$NON-NLS-1$
			}	
		}
		
		if (mapKey != null) {
			// look for a font already cached at the desired size
			BaseFontObject bfont = (BaseFontObject)fontCache.get(cacheKey);
			if (bfont != null) {
				return bfont;
			}
		
			// look for the font cached under its base key, scaling it if needed
			bfont = (BaseFontObject)fontCache.get(mapKey);
			if (bfont != null) {
				// The scaled copy is stored only under the size key, while the base entry keeps
				// its original size, so every later size is also scaled from that first font.
				if (bfont.getSize() != fontSize) {
					bfont = bfont.scaled(fontSize);
					fontCache.put(cacheKey, bfont);
				}						
				return bfont;
			}
		}

		BaseFontObject font;
		
		try {
			font = loadFontByType(fontDict, fontSize, context);
		} catch (FontLoadException e) {
			String baseFont = null;
			PdfObject baseFontNameObj = fontDict.getObject(BASEFONT_KEY);
			if (baseFontNameObj != null) {
				baseFont = baseFontNameObj.toString();
			}
			font = createSubstituteFont(fontSize, e.getMessage(), baseFont);
		}
		
		// Both keys point at the new font: a repeat request at the same size hits the first
		// lookup, and other sizes scale from the base entry.
		if (mapKey != null) {
			fontCache.put(mapKey, font);
			fontCache.put(cacheKey, font);
		}
		
		return font;
	}

	/**
	 * ToUnicode is read once, before dispatch, so every builder receives the same map. The checks
	 * run in this order: Type3, Type0, a bare CIDFontType0 or CIDFontType2, and finally any other
	 * subtype as a simple font.
	 */
	private BaseFontObject loadFontByType(PDFDictionary fontDict, float fontSize, FontContext context) throws PDFException {
		ToUnicodeMap toUnicode = loadToUnicodeMap(fontDict);

		if (isType3Font(fontDict)) {
			return createType3Font(fontDict, fontSize, context, toUnicode);
		} else if (isType0Font(fontDict)) {
			return createCIDFont(fontDict, fontSize, toUnicode);
		} else if (isCIDFont(fontDict)) {
			// A CID font used directly rather than as a Type0 descendant is not loaded;
			// createSubstituteFont either returns a substitute or throws a PDFException carrying
			// this message.
			return createSubstituteFont(fontSize, new StringBuffer().append(fontDict.getObject("Subtype")).append(" fonts not supported.").toString(), null);
		} else {
			return loadSimpleFont(fontDict, fontSize, toUnicode);
		}
	}

	/**
	 * A font program embedded in the descriptor is used when present; otherwise loadNamedFont
	 * begins a four-step lookup by the BaseFont name.
	 */
	private BaseFontObject loadSimpleFont(PDFDictionary fontDict, float fontSize, ToUnicodeMap toUnicode) throws PDFException {		
		PdfObject baseFontObj = fontDict.getObject(BASEFONT_KEY);
		if (baseFontObj == null) {
			// Without a BaseFont name none of the name lookups can run, so a substitute is
			// returned at once.
			return createSubstituteFont(fontSize, "Missing base font name.", null); //$NON-NLS-1$
		}
		
		String baseFont = baseFontObj.getName();
		// Null when the dictionary has no FontDescriptor entry; the builders below accept a null
		// descriptor.
		FontDescriptor fontDescriptor = createFontDescriptor((PDFDictionary)fontDict.getObject(FONTDESCRIPTOR_KEY));

		if (hasEmbeddedFontFile(fontDict)) {
			return createFontFromDescriptor(fontDict, fontDescriptor, fontSize, toUnicode, baseFont);
		} else {
			// Font isn't embedded. See if the font is available on the system.
			return loadNamedFont(baseFont, fontDict, fontDescriptor, fontSize, toUnicode);
		}
	}

	/**
	 * Determine whether the provided fontDict contains an embedded font file
	 */
	public static boolean hasEmbeddedFontFile(PDFDictionary fontDict) throws PDFException {
		FontDescriptor fontDescriptor = createFontDescriptor((PDFDictionary)fontDict.getObject(FONTDESCRIPTOR_KEY));
		
		// Any one of FontFile, FontFile2 or FontFile3 counts, and a dictionary without a
		// descriptor has none.
		if (fontDescriptor != null && (fontDescriptor.getFontFile2() != null || fontDescriptor.getFontFile() != null || fontDescriptor.getFontFile3() != null)) {
			return true;
		}
		return false;
	}

	private static boolean isCIDFont(PDFDictionary fontDict) throws PDFException {
		if (!fontDict.getObject("Subtype").isNamed(CIDFONTTYPE0_SUBTYPE) && !fontDict.getObject("Subtype").isNamed(CIDFONTTYPE2_SUBTYPE)) {
			return false;
		}
		return true;
	}

	private static boolean isType3Font(PDFDictionary fontDict) throws PDFException {
		return fontDict.getObject("Subtype").isNamed(TYPE3_SUBTYPE);
	}

	private static boolean isType0Font(PDFDictionary fontDict) throws PDFException {
		return fontDict.getObject("Subtype").isNamed(TYPE0_SUBTYPE);
	}

	/**
	 * First of four lookups tried in order: a bundled program matched by name, an installed Java
	 * font, a bundled substitute program, then a Java font derived for the name. A match without a
	 * program falls through to the next step.
	 */
	private BaseFontObject loadNamedFont(String baseFont, PDFDictionary fontDict, FontDescriptor fontDescriptor, float fontSize, ToUnicodeMap toUnicode) throws PDFException {
		// look for our own named standard fonts
		FontMatch match = SystemFonts.findFontMatch(baseFont);
		if (match != null) {
			FontProgram fontProg = match.getProgram();
			if (fontProg != null) {
				return createEmbeddedSimpleFont(fontProg, baseFont, fontDict, fontDescriptor, fontSize, toUnicode);
			}
		}
		return loadFontByName(baseFont, fontDict, fontDescriptor, fontSize, toUnicode);
	}

	/**
	 * Second step: uses an installed Java font of that name through createSimpleFont, which draws
	 * glyphs with FontTextLayout.
	 */
	private BaseFontObject loadFontByName(String baseFont, PDFDictionary fontDict, FontDescriptor fontDescriptor, float fontSize, ToUnicodeMap toUnicode) throws PDFException {
		// Let Java determine if it has a font installed by the name that was provided.
		Font inst = SystemFonts.findFont(baseFont);
		if (inst != null) {
			return createSimpleFont(inst, baseFont, fontDict, fontDescriptor, fontSize, toUnicode);
		}
		return loadSubstitutedFont(baseFont, fontDict, fontDescriptor, fontSize, toUnicode);
	}

	/**
	 * Last two steps of the chain. deriveSubstituteFont receives the descriptor and size along
	 * with the name.
	 */
	private BaseFontObject loadSubstitutedFont(String baseFont, PDFDictionary fontDict, FontDescriptor fontDescriptor, float fontSize, ToUnicodeMap toUnicode) throws PDFException {
		// no font installed by the name provided. look for known substitutions.
		FontMatch match = SystemFonts.findSubstituteFontMatch(baseFont);
		if (match != null) {
			FontProgram fontProgram = match.getProgram();
			if (fontProgram != null) {
				return createEmbeddedSimpleFont(fontProgram, baseFont, fontDict, fontDescriptor, fontSize, toUnicode);
			}
		}
		
		// Couldn't find a substitution. Let Java try to derive the font.
		Font inst = SystemFonts.deriveSubstituteFont(baseFont, fontDescriptor, fontSize);
		if (inst != null) {
			return createSimpleFont(inst, baseFont, fontDict, fontDescriptor, fontSize, toUnicode);
		}
		return null;
	}

	/**
	 * Builds a simple font drawn through a Java Font, with encoding, ToUnicode and widths taken
	 * from the PDF dictionary. fontDict may be null, in which case the font has no reference and
	 * no widths, and keeps StandardEncoding.
	 */
	private static BaseFontObject createSimpleFont(Font inst, String baseFont, PDFDictionary fontDict, FontDescriptor fontDescriptor, float fontSize, ToUnicodeMap toUnicode) throws PDFException {
		BaseFontObject res;
		boolean isTrueType = false;
		if (fontDict != null) {
			isTrueType = fontDict.getObject("Subtype").isNamed("truetype");
		}

		// Non-TrueType fonts start from StandardEncoding; TrueType fonts start from none, so only
		// buildEncoding's result sets their encoding.
		FontEncoderBase encoding = null;
		if (!isTrueType) {
			encoding = FontEncoderBase.forName("StandardEncoding"); //$NON-NLS-1$
		}

		if (fontDict != null) {
			encoding = buildEncoding(baseFont, fontDict, encoding, null);
		}

		// Symbolic only when the descriptor flags it and no encoding was found. FontEncoder sees
		// the flag only for TrueType fonts, and TrueTypeFontObject receives it directly.
		boolean symbolic = (fontDescriptor != null && fontDescriptor.isSymbolic() && encoding == null);
		boolean fontSymbolic = isTrueType && symbolic;
		FontEncoder fenc = new FontEncoder(encoding, toUnicode, fontSymbolic, fontDescriptor);
		// Widths are scaled from thousandths to text-space units.
		FontResource fontMetrics = readFontMetrics(fontDict, fontDescriptor, true);
		if (isTrueType) {
			res = new TrueTypeFontObject(baseFont, fenc, fontDict != null ? fontDict.getReference() : null, fontMetrics, symbolic);
		} else {
			res = new DerivedFont(baseFont, fenc, fontDict != null ? fontDict.getReference() : null, fontMetrics);
		}

		res.setLayout(new FontTextLayout(res, inst, fontSize, fenc, fontDescriptor));
		return res;
	}
	
	/**
	 * Wraps a Java font chosen by render hints, with StandardEncoding, no ToUnicode, no descriptor
	 * and an empty FontResource, so no widths from the PDF are applied.
	 */
	private static BaseFontObject createFallbackFont(Font inst, String baseFont, float fontSize) throws PDFException {
		BaseFontObject res;

		FontEncoderBase encoding = FontEncoderBase.forName("StandardEncoding"); //$NON-NLS-1$

		FontEncoder fenc = new FontEncoder(encoding, null, false, null);
		FontResource fontMetrics = new FontResource();
		res = new DerivedFont(baseFont, fenc, null, fontMetrics);

		res.setLayout(new FontTextLayout(res, inst, fontSize, fenc, null));
		return res;
	}

	/**
	 * Builds a simple font whose glyphs come from the embedded program in the descriptor, with
	 * encoding and widths from the dictionary.
	 */
	private BaseFontObject createFontFromDescriptor(PDFDictionary fontDict, FontDescriptor fontDescriptor, float fontSize, ToUnicodeMap toUnicode, String baseFont) throws PDFException {
		BaseFontObject res;
		
		FontProgram fontFile = null;
		boolean isSubstituted = false;
		try {
			fontFile = loadFontFile(fontDescriptor);
		} catch (FontFileException e) {
			fontFile = e.fontFile;
			isSubstituted = true;
		}

		// The program's built-in encoding is the starting point, and the dictionary's Encoding
		// entry can replace or amend it.
		FontEncoderBase encoding = buildEncoding(baseFont, fontDict, fontFile.getEncoding(), fontFile);
		boolean isTrueType = fontDict.getObject("Subtype").isNamed("truetype");
		// Unlike createSimpleFont, the symbolic flag here does not depend on whether an encoding
		// was found.
		boolean symbolic = (fontDescriptor != null && fontDescriptor.isSymbolic());
		FontEncoder fenc = new FontEncoder(encoding, toUnicode, isTrueType && symbolic, fontDescriptor);
		FontResource fontMetrics = readFontMetrics(fontDict, fontDescriptor, true);
		
		if (isTrueType) {
			res = new TrueTypeFontObject(baseFont, fenc, fontDict.getReference(), fontMetrics, symbolic);
		} else {
			res = new DerivedFont(baseFont, fenc, fontDict.getReference(), fontMetrics);
		}

		// GlyphLayout draws from the parsed program. Ready is set here, and substituted only when
		// the fallback program replaced an unparsable file.
		res.setLayout(new GlyphLayout(fontFile, res, fenc, fontSize, fontDescriptor));
		res.setReady(true);
		res.setSubstituted(isSubstituted);

		return res;
	}

	/**
	 * Used for bundled programs found by name. It always builds a horizontal DerivedFont, even for
	 * TrueType dictionaries, and never passes the symbolic flag.
	 */
	private BaseFontObject createEmbeddedSimpleFont(FontProgram fontProg, String baseFont, PDFDictionary fontDict, FontDescriptor fontDescriptor, float fontSize, ToUnicodeMap toUnicode) throws PDFException {
		DerivedFont res;
		FontEncoderBase encoding = buildEncoding(baseFont, fontDict, fontProg.getEncoding(), fontProg);

		FontEncoder fenc = new FontEncoder(encoding, toUnicode, false, fontDescriptor);
		FontResource fontMetrics = readFontMetrics(fontDict, fontDescriptor, true);
		res = new DerivedFont(baseFont, fenc, fontDict.getReference(), fontMetrics);

		res.setLayout(new GlyphLayout(fontProg, res, fenc, fontSize, fontDescriptor));
		res.setVertical(false);
		
		return res;
	}

	/**
	 * Resolves the encoding from the dictionary's Encoding entry, which may be absent, a name, or
	 * a dictionary with BaseEncoding and Differences. The encoding argument is the font program's
	 * own table, or a default chosen by the caller.
	 */
	private static FontEncoderBase buildEncoding(String baseFont, PDFDictionary fontDict, FontEncoderBase encoding, FontProgram fontFile) throws PDFException {
		PdfObject encodingObj = fontDict.getObject("Encoding");

		if (encodingObj == null) {
			if (encoding != null) {
				// Use encoding from font file
				return encoding;
			} else {
				// With no Encoding entry and no program encoding, Wingdings names get the
				// WindowsSymbol table and other fonts get null.
				if (ObjectUtils.matches(baseFont, "Wingdings")
						|| ObjectUtils.matches(baseFont, "Wingdings2")
						|| ObjectUtils.matches(baseFont, "Wingdings 2")) {
					return FontEncoderBase.forName("WindowsSymbol");
				}

				return encoding;
			}
			
		} else if (encodingObj instanceof PDFName) {
			// Use an encoding relating to the font type
			String encName = ((PDFName)encodingObj).getValue();
			
			if (encoding == null) {
				// No encoding given, so pick one from the font name for symbol fonts
				if (ObjectUtils.matches(baseFont, "Symbol")) {
					encName = "Symbol";
				} else if (ObjectUtils.matches(baseFont, "ZapfDingbats") 
						|| ObjectUtils.matches(baseFont, "MonotypeSorts")) {
					encName = "ZapfDingbats";
				} else if (ObjectUtils.matches(baseFont, "Wingdings")) {
					encName = "Wingdings";
				}
			}

			// Example: a font whose name matches Symbol, with /WinAnsiEncoding and no program
			// encoding, gets the Symbol table. A name that forName does not know gives null, and
			// the given encoding is kept instead.
			FontEncoderBase fontEncoding = FontEncoderBase.forName(encName);

			if (fontEncoding == null) {
				fontEncoding = encoding;
			}

			return fontEncoding;
			
		} else if (encodingObj instanceof PDFDictionary) {
			// Build a new encoding for this font
			PDFDictionary encDict = (PDFDictionary)encodingObj;
			// With a program encoding, BaseEncoding replaces it only if forName knows the name.
			// Without one, symbol-style font names take priority over BaseEncoding, and
			// StandardEncoding is the last default.
			FontEncoderBase enc = encoding;

			if (encoding == null) {
				// No encoding given, so pick one from the font name or the base encoding
				if (ObjectUtils.matches(baseFont, "Symbol")) {
					enc = FontEncoderBase.forName("Symbol");
				} else if (ObjectUtils.matches(baseFont, "ZapfDingbats") 
						|| ObjectUtils.matches(baseFont, "MonotypeSorts")) {
					enc = FontEncoderBase.forName("ZapfDingbats");
				} else if (ObjectUtils.matches(baseFont, "Wingdings")) {
					enc = FontEncoderBase.forName("Wingdings");
				} else if (encDict.getObject("BaseEncoding") != null) {
					enc = FontEncoderBase.forName(((PDFName)encDict.getObject("BaseEncoding")).getValue());
				} else {
					enc = FontEncoderBase.forName("StandardEncoding");
				}
			} else {
				if (encDict.getObject("BaseEncoding") != null) {
					enc = FontEncoderBase.forName(((PDFName)encDict.getObject("BaseEncoding")).getValue());
					
					if (enc == null) {
						// Problem finding the BaseEncoding. Default to the given encoding.
						enc = encoding;
					}
				}
			}

			if (encDict.getObject("Differences") != null) {
				PdfArray differences = (PdfArray)encDict.getObject("Differences");

				// Differences always need a base table, so StandardEncoding fills in when none was
				// found.
				if (enc == null) {
					enc = FontEncoderBase.forName("StandardEncoding");
				}

				// Differences are applied to a clone, so the shared table from forName or from the
				// font program stays unchanged for other fonts.
				enc = (FontEncoderBase)enc.clone();
				applyDifferences(enc, differences, fontFile);
			}

			return enc;
		}

		// An Encoding entry of any other object type yields no encoding.
		return null;
	}

	/**
	 * Walks a Differences array. Example: [32 /space /exclam 65 /A] defines code 32 as space, 33
	 * as exclam and 65 as A. An empty array leaves the encoding untouched, including its name and
	 * delta flag.
	 */
	private static void applyDifferences(FontEncoderBase encoding, PdfArray differences, FontProgram fontFile) throws PDFException {
		if (differences.size() == 0) {
			return;
		}
		
		// The array must open with a code. Each later integer resets the current code, and each
		// name fills the current code and then advances it by one.
		int curCode = ObjectUtils.toInt(differences.getResolved(0));

		for (int i = 1; i < differences.size(); i++) {
			PdfObject obj = differences.getResolved(i);

			if (obj instanceof PdfInteger) {
				curCode = ObjectUtils.toInt(obj);
			} else {
				String charName = ((PDFName)obj).getValue();

				// Names found in GlyphNames use that value. Other names are looked up in the font
				// program, or get -1 when there is no program.
				Integer keyFromName = GlyphNames.find(charName);
				int encodeVal = -1;
				if (keyFromName == null) {
					if (fontFile != null) {
						encodeVal = fontFile.getCodeForName(charName);
					} else {
						encodeVal = -1;
					}
				} else {
					encodeVal = keyFromName.intValue();
				}

				encoding.defineChar(curCode, (char)encodeVal, charName);
				curCode++;
			}
		}

		// The name suffix and delta flag mark the table as altered from its base.
		encoding.setName(encoding.getName() + "-Delta");
		encoding.setDelta(true);
	}

	/**
	 * Reads FirstChar, LastChar and Widths from the dictionary and MissingWidth from the
	 * descriptor. Either argument may be null, which leaves those fields at the FontResource
	 * defaults.
	 */
	private static FontResource readFontMetrics(PDFDictionary fontDict, FontDescriptor fontDescriptor, boolean scale) throws PDFException {
		FontResource fontRes = new FontResource();

		if (fontDict != null) {
			// FirstChar and LastChar read as 0 when absent.
			fontRes.firstChar = PdfConverter.valueOrDefault(fontDict.getObject(FIRSTCHAR_KEY), 0);
			fontRes.lastChar = PdfConverter.valueOrDefault(fontDict.getObject(LASTCHAR_KEY), 0);

			PdfArray widthArray = (PdfArray)fontDict.getObject(WIDTHS_KEY);
			if (widthArray != null && widthArray.size() > 0) {

				fontRes.widths = new double[widthArray.size()];
				for (int i = 0; i < widthArray.size(); i++) {
					fontRes.widths[i] = widthArray.getResolved(i).getDouble();
					// Example: with scale, a width of 600 is stored as 0.6; Type3 fonts pass false
					// and keep 600.
					if (scale) {
						fontRes.widths[i] /= 1000d;
					}
				}
			}
		}

		// A MissingWidth of -1 from the descriptor is skipped, leaving the FontResource default.
		if (fontDescriptor != null && fontDescriptor.getMissingWidth() != -1) {
			fontRes.missingWidth = fontDescriptor.getMissingWidth();
		}
		return fontRes;
	}

	/**
	 * Null in gives null out, so every caller must handle a missing descriptor.
	 */
	private static FontDescriptor createFontDescriptor(PDFDictionary fontDict) throws PDFException {
		if (fontDict != null) {
			return new FontDescriptor(fontDict);
		} else {
			return null;
		}
	}

	/**
	 * Returns a parsed program for the descriptor's font file. If the file is missing, unsupported
	 * or broken, it returns or carries the fallback program when substitutes are allowed, and
	 * throws PDFException otherwise.
	 */
	private FontProgram loadFontFile(FontDescriptor fontDescriptor) throws PDFException {
		PdfStream fontFile = null;

		// Each later check overwrites the earlier one, so FontFile3 wins over FontFile, which wins
		// over FontFile2.
		if (fontDescriptor.getFontFile2() != null) {
			fontFile = fontDescriptor.getFontFile2();
		} 
		if (fontDescriptor.getFontFile() != null) {
			fontFile = fontDescriptor.getFontFile();
		}

		if (fontDescriptor.getFontFile3() != null) {
			fontFile = fontDescriptor.getFontFile3();

			// FontFile3 must name one of the listed subtypes; anything else, including a Subtype
			// that is not a name, goes to the fallback.
			PdfObject subType = (PdfObject)fontFile.getObject("Subtype");
			if (!(subType instanceof PDFName)) {
				return useFallbackFontFile("Unable to handle " + subType + " fonts."); //$NON-NLS-1$ //$NON-NLS-2$
			}

			String subTypeStr = ((PDFName)subType).getValue();

			if (!"Type1".equalsIgnoreCase(subTypeStr) //$NON-NLS-1$
					&& !"MMType1".equalsIgnoreCase(subTypeStr) //$NON-NLS-1$
					&& !"Type1C".equalsIgnoreCase(subTypeStr) //$NON-NLS-1$
					&& !"CIDFontType0C".equalsIgnoreCase(subTypeStr) //$NON-NLS-1$
					&& !"OpenType".equalsIgnoreCase(subTypeStr)) { //$NON-NLS-1$
				
				return useFallbackFontFile("Unable to handle " + subTypeStr + " fonts."); //$NON-NLS-1$
			}

		}


		// Reached when the descriptor names no font file at all.
		if (fontFile == null) {
			return useFallbackFontFile("Missing font file."); //$NON-NLS-1$
		}

		try {
			// A hit skips decoding; a newly parsed program is cached under the same stream
			// reference.
			FontProgram cachedFontProgram = (FontProgram)embeddedFontCache.get(fontFile.getRoot());
			if (cachedFontProgram != null) {
				return cachedFontProgram;
			}

			byte bytes[] = fontFile.getDecodedBytes();
			FontProgram fontProgram = new FontProgram(ByteBuffer.wrap(bytes));
			embeddedFontCache.put(fontFile.getRoot(), fontProgram);
			return fontProgram;
		} catch (FontProgram.ParseException e) {
			FontProgram fontProg = useFallbackFontFile("Error creating embedded font.");
			throw new FontFileException(e.getMessage(), fontProg, e);
		} catch (Throwable t) {
			Log.log(t);
			return useFallbackFontFile("Error creating embedded font.");
		}
	}

	/**
	 * Returns a ToUnicode map from an embedded stream or a named resource, or null.
	 */
	private ToUnicodeMap loadToUnicodeMap(PDFDictionary fontDict) {
		try {
			PdfObject toUnicodeObj = fontDict.getObject("ToUnicode");
			if (toUnicodeObj == null) {
				return null;
			} else if (toUnicodeObj instanceof PdfStream) {
				return new ToUnicodeMap((PdfStream)toUnicodeObj);
			} else if (toUnicodeObj instanceof PDFName) {
				// A named map is read from the class path under /cmaps/, and an unknown name gives
				// null.
				InputStream is = getClass().getResourceAsStream("/cmaps/" + ((PDFName)toUnicodeObj).getValue()); //$NON-NLS-1$
				if (is == null) {
					return null;
				} else {
					return new ToUnicodeMap(is);
				}
			} else {
				return null;
			}
		} catch (Throwable e) {
			Log.log(e);
			return null;
		}
	}

	/**
	 * Collects everything a Type0 font needs into CIDFontData: descendant font, subtype, registry
	 * and ordering, Unicode maps, base name, descriptor, widths and encoding CMap.
	 */
	private CIDFontData readCIDFont(PDFDictionary fontDict, ToUnicodeMap toUnicode) throws PDFException {
		CIDFontData data = new CIDFontData();
		data.fontDict = fontDict.getRoot();
		PdfArray descendantFonts = (PdfArray)fontDict.getObject("DescendantFonts");
		// Only the first descendant font is read.
		data.descendantFont = (PDFDictionary)descendantFonts.getResolved(0);

		PDFName subtype = (PDFName)data.descendantFont.getObject("Subtype");
		data.isCIDFontType2 = (subtype != null) && subtype.isNamed("CIDFontType2");

		PDFDictionary cidSysInfo = (PDFDictionary)data.descendantFont.getObject(CID_SYSTEM_INFO_KEY);
		// Registry and ordering are set only from CIDSystemInfo. They feed loadCMap,
		// readCIDEncoding and, for fonts without an embedded file, loadCIDFont.
		if (cidSysInfo != null) {
			data.registry = ((PDFString)cidSysInfo.getObject(REGISTRY_KEY)).getString();
			data.ordering = ((PDFString)cidSysInfo.getObject(ORDERING_KEY)).getString();
		}
		
		data.toUnicode = toUnicode;

		try {
			data.cidToUnicode = loadCMap(data.registry, data.ordering);
		} catch (IOException e) {
			// no CID to Unicode map for this registry and ordering
		}
		
		if ((data.descendantFont).getObject("BaseFont") != null) {
			data.baseFont = ((PDFName)(data.descendantFont).getObject("BaseFont")).getValue();
		} else {
			// Name used by the later lookups when the descendant has no BaseFont.
			data.baseFont = "descFont";
		}

		if ((data.descendantFont).getObject("FontDescriptor") != null) {
			PDFDictionary fontDescriptorDict = (PDFDictionary)(data.descendantFont).getObject("FontDescriptor");
			data.fontDescriptor = createFontDescriptor((PDFDictionary)fontDescriptorDict);
			data.metrics = readCIDWidths(data.descendantFont, fontDescriptorDict);
		} else {
			// getFont catches this and returns a substitute font.
			throw new FontLoadException("Missing Font Descriptor in CID font.");
		}

		// readCIDEncoding must run after registry and ordering are set, because a named encoding
		// copies them.
		data.encoding = loadCMapEncoding(fontDict);
		readCIDEncoding(fontDict, data);

		return data;
	}
	
	/**
	 * The descriptor is always present here, because readCIDFont throws without one. Embedded
	 * fonts use their own program, and others are looked up by name or by system info.
	 */
	private BaseFontObject createCIDFont(PDFDictionary fontDict, float fontSize, ToUnicodeMap toUnicode) throws PDFException {
		CIDFontData fontData = readCIDFont(fontDict, toUnicode);
		if (fontData.fontDescriptor.isEmbedded()) {
			return createEmbeddedCIDFont(fontData, fontSize);
		} else {
			return loadCIDFont(fontData, fontSize);
		} 
	}
	
	/**
	 * An embedded CMap stream supplies its own registry and ordering when it has CIDSystemInfo;
	 * otherwise they stay unset. Any other Encoding copies the descendant font's values.
	 */
	private void readCIDEncoding(PDFDictionary fontDict, CIDFontData fontData) throws PDFException {
		PdfObject encodingObj = fontDict.getObject("Encoding");
		if (encodingObj instanceof PdfStream) {
			PDFDictionary encodingDict = (PDFDictionary)((PdfStream)encodingObj).getObject(CID_SYSTEM_INFO_KEY);
			
			if (encodingDict != null) {
				fontData.encodingOrdering = ((PDFString)encodingDict.getObject(ORDERING_KEY)).getString();
				fontData.encodingRegistry = ((PDFString)encodingDict.getObject(REGISTRY_KEY)).getString();
			}
		} else {
			fontData.encodingOrdering = fontData.ordering;
			fontData.encodingRegistry = fontData.registry;
		}
	}

	/**
	 * A named CMap comes from CMapLoader, and an unknown name fails the font with
	 * FontLoadException. Otherwise Encoding is treated as an embedded CMap stream, with WMode -1
	 * when absent.
	 */
	private CMap loadCMapEncoding(PDFDictionary fontDict) throws PDFException {
		CMap encoding;
		PdfObject name = (PdfObject)fontDict.getObject("Encoding");
		if (name instanceof PDFName) {
			String cmapName = ((PDFName)name).getValue();
			try {
				encoding = CMapLoader.load(cmapName);
			} catch (IOException e) {
				throw new FontLoadException(new StringBuffer().append("Couldn't get CMAP named: ").append(cmapName).toString());
			} //$NON-NLS-1$
		} else {
			PdfStream strm = (PdfStream)name;
			PdfInteger wmodeObj = (PdfInteger)strm.getObject("wmode");
			int wmode = wmodeObj != null ? wmodeObj.getValue() : -1;
			encoding = new CMap(strm.getDecodedStream(), wmode);
		}

		return encoding;
	}

	/**
	 * Reads DW, DW2, W and MissingWidth into CidFontMetrics, in raw glyph units with no division
	 * by 1000.
	 */
	private CidFontMetrics readCIDWidths(PDFDictionary descFontDict, PDFDictionary fontDescriptor) throws PDFException {
		CidFontMetrics widths = new CidFontMetrics();

		// DW must be read before W is parsed, since parseCIDWidths seeds its table with this
		// default.
		if (descFontDict.getObject("DW") != null) {
			widths.defaultWidth = ObjectUtils.toInt(descFontDict.getObject("DW"));
		}

		if (descFontDict.getObject("DW2") != null) {
			// DW2 holds two numbers: the vertical origin y first, then the vertical displacement.
			widths.defaultVerticalOriginY = ObjectUtils.toInt(((PdfArray)descFontDict.getObject("DW2")).getResolved(0));
			widths.defaultVerticalDisplacement = ObjectUtils.toInt(((PdfArray)descFontDict.getObject("DW2")).getResolved(1));
		}

		PdfObject wArrayObj = descFontDict.getObject("W");
		if (wArrayObj != null && wArrayObj instanceof PdfArray) {
			widths.widths = parseCIDWidths((PdfArray)wArrayObj, widths.defaultWidth);
		}

		// MissingWidth comes from the descriptor, or else equals the default width.
		if (fontDescriptor.getObject(MISSINGWIDTH_KEY) != null) {
			widths.missingWidth = ObjectUtils.toInt(fontDescriptor.getObject(MISSINGWIDTH_KEY));
		} else {
			widths.missingWidth = widths.defaultWidth;
		}

		return widths;
	}

	/**
	 * Parses W entries of two forms: a start CID followed by an array of widths, or a first CID, a
	 * last CID and one width. Example: [1 [500 600] 10 12 300] gives 1=500, 2=600, and 10, 11 and
	 * 12 all 300.
	 */
	private WidthTable parseCIDWidths(PdfArray wArray, int defaultWidth) throws PDFException {
		int i = 0;
		WidthTable hashTable = new WidthTable(defaultWidth);

		while (i < wArray.size()) {
			int charCode = ObjectUtils.toInt(wArray.getResolved(i));
			PdfObject obj2 = (PdfObject)wArray.getResolved(i+1);
			if (obj2 != null) {
				if (obj2 instanceof PdfArray) {
					PdfArray aArray = (PdfArray)obj2;
					for (int j = 0; j < aArray.size(); j++) {
						hashTable.put(charCode+j, ObjectUtils.toInt(aArray.getResolved(j)));
					}
					i += 2;
				} else {
					int secondCharCode = ObjectUtils.toInt(obj2);
					int cwid = ObjectUtils.toInt(wArray.getResolved(i+2));
					// Range ends are clamped to 0..MAX_CID, so [-5 70000 250] sets every CID from
					// 0 through 65535 to 250, and a range whose last CID is below its first sets
					// none.
					int first = Math.max(charCode, 0);
					int last = Math.min(secondCharCode, MAX_CID);
					for (int j = first; j <= last; j++) {
						hashTable.put(j, cwid);
					}
					i += 3;
				}
			} else {
				// A null second element ends the parse, and entries read so far are kept.
				break;
			}
		}
		return hashTable;
	}

	/**
	 * Uses the same font-file loading as simple fonts. A parse failure gives the fallback program
	 * and the substituted mark, and the descendant subtype picks the class.
	 */
	private BaseFontObject createEmbeddedCIDFont(CIDFontData fontData, float fontSize) throws PDFException {
		FontProgram fontFile = null;
		boolean isSubstituted = false;
		try {
			fontFile = loadFontFile(fontData.fontDescriptor);
		} catch (FontFileException e) {
			fontFile = e.fontFile;
			isSubstituted = true;
		}

		BaseFontObject bf;
		if (fontData.isCIDFontType2) {
			bf = new EmbeddedCIDType2Font(fontFile, fontData, fontSize);
		} else {
			bf = new EmbeddedCIDType0Font(fontFile, fontData, fontSize);
		}
		bf.setSubstituted(isSubstituted);
		return bf;
	}
	
	/**
	 * Only the Adobe registry is handled: Adobe-Identity fonts are looked up by name, and other
	 * Adobe orderings by system info. A missing registry or ordering, or any other registry, fails
	 * with FontLoadException.
	 */
	private BaseFontObject loadCIDFont(CIDFontData fontData, float fontSize) throws PDFException {
		if (fontData.registry != null && fontData.ordering != null) {
			if (ObjectUtils.matches(fontData.registry, ADOBE_REGISTRY) && ObjectUtils.matches(fontData.ordering, IDENTITY_ORDERING)) {
				return loadCIDFontByName(fontData, fontSize);
			} else if (ObjectUtils.matches(fontData.registry, ADOBE_REGISTRY)) {
				return loadCIDFontBySystemInfo (fontData, fontSize);
			}
		}
		throw new FontLoadException(new StringBuffer().append("Unknown CID font: ").append(fontData.baseFont).toString()); //$NON-NLS-1$
	}

	/**
	 * Same four-step order as simple fonts: bundled match, installed Java font, bundled
	 * substitute, derived Java font.
	 */
	private BaseFontObject loadCIDFontByName(CIDFontData fontData, float fontSize) throws PDFException {
		FontMatch match = SystemFonts.findFontMatch(fontData.baseFont);
		if (match != null) {
			return wrapCIDFontProgram(match.getProgram(), fontData, fontSize);
		}

		Font javaFontInst = SystemFonts.findFont(fontData.baseFont);
		if (javaFontInst != null) {
			return wrapCIDFont(javaFontInst, fontData, fontSize);
		}

		match = SystemFonts.findSubstituteFontMatch(fontData.baseFont);
		if (match != null) {
			return wrapCIDFontProgram(match.getProgram(), fontData, fontSize);
		}

		// No descriptor is passed when deriving here.
		javaFontInst = SystemFonts.deriveSubstituteFont(fontData.baseFont, null, fontSize);
		if (javaFontInst != null) {
			return wrapCIDFont(javaFontInst, fontData, fontSize);
		}

		throw new FontLoadException(new StringBuffer().append("Unable to find font: ").append(fontData.baseFont).toString()); //$NON-NLS-1$
	}
	
	/**
	 * Both attempts go through the lazily built FontMapper and wrap with the forced flag set.
	 * IOException becomes a FontLoadException carrying its message; other exceptions are logged
	 * and wrapped with a generic message.
	 */
	private BaseFontObject loadCIDFontBySystemInfo(CIDFontData fontData, float fontSize) throws FontLoadException {
		try {
			FontProgram fontProg = getFontMapper().findFontProgram(fontData.registry, fontData.ordering, fontData.baseFont, fontData.fontDescriptor, fontSize);
			if (fontProg != null) {
				return wrapCIDFontProgramForced(fontProg, fontData, fontSize);
			}
			
			Font javaFont = getFontMapper().findFont(fontData.registry, fontData.ordering, fontData.fontDescriptor, fontSize);
			if (javaFont != null) {
				return wrapCIDFontForced(javaFont, fontData, fontSize);
			}
		} catch (IOException e) {
			throw new FontLoadException(new StringBuffer().append("Error loading font: ").append(e.getMessage()).toString(), e); //$NON-NLS-1$
		} catch (Exception e) {
			Log.log(e);
			throw new FontLoadException("Error creating font.", e); //$NON-NLS-1$
		}
		
		throw new FontLoadException(new StringBuffer().append("Unknown CID font: ").append(fontData.registry).append("::").append(fontData.ordering).toString());
	}

	/**
	 * The four wrap methods choose CIDType2Font or CIDType0Font from the descendant subtype; the
	 * Forced pair pass true as the last argument and are used only on the system info path.
	 */
	private BaseFontObject wrapCIDFont(Font javaFontInst, CIDFontData fontData, float fontSize) {
		if (fontData.isCIDFontType2) {
			return new CIDType2Font(javaFontInst, fontData, fontSize, false);
		} else {
			return new CIDType0Font(javaFontInst, fontData, fontSize, false);
		}
	}

	private BaseFontObject wrapCIDFontProgram(FontProgram fontProg, CIDFontData fontData, float fontSize) {
		if (fontData.isCIDFontType2) {
			return new CIDType2Font(fontProg, fontData, fontSize, false);
		} else {
			return new CIDType0Font(fontProg, fontData, fontSize, false);
		}
	}
	
	
	private BaseFontObject wrapCIDFontForced(Font javaFontInst, CIDFontData fontData, float fontSize) {
		if (fontData.isCIDFontType2) {
			return new CIDType2Font(javaFontInst, fontData, fontSize, true);
		} else {
			return new CIDType0Font(javaFontInst, fontData, fontSize, true);
		}
	}

	private BaseFontObject wrapCIDFontProgramForced(FontProgram fontProg, CIDFontData fontData, float fontSize) {
		if (fontData.isCIDFontType2) {
			return new CIDType2Font(fontProg, fontData, fontSize, true);
		} else {
			return new CIDType0Font(fontProg, fontData, fontSize, true);
		}
	}

	/**
	 * Names the font from its name entry, or from the counter, and builds it with unscaled widths
	 * and no descriptor. Glyphs are drawn from the dictionary with the shared resources and the
	 * caller's context.
	 */
	private BaseFontObject createType3Font(PDFDictionary fontDict, float fontSize, FontContext context, ToUnicodeMap toUnicode) throws PDFException {
		BaseFontObject bf;
		String baseFont = "Type3-" + type3Counter; //$NON-NLS-1$
		if (fontDict.getObject("name") != null) {
			baseFont = ((PDFName)fontDict.getObject("name")).getValue(); //$NON-NLS-1$
		} else {
			type3Counter++;
		}

		FontEncoderBase encoding = buildEncoding(baseFont, fontDict, null, null);
		FontEncoder fenc = new FontEncoder(encoding, toUnicode, false, null);
		FontResource fontMetrics = readFontMetrics(fontDict, null, false);
		bf = new Type3Font(fontDict, baseFont, fenc, fontSize, resources, context, fontMetrics);
		bf.setReady(true);

		return bf;

	}

	/**
	 * Built once in the static block below.
	 */
	public final static BaseFontObject getDefaultFont() {
		return defaultFont;
	}

	/**
	 * Keys are lower-case standard font names, and getStandardFontResource lowercases its argument
	 * to match, so "Times-Roman" finds /fonts/qt.pfb.
	 */
	private static Hashtable standardFontFiles = new Hashtable();
	static {
		standardFontFiles.put("courier", "/fonts/qc.pfb"); //$NON-NLS-1$ //$NON-NLS-2$
		standardFontFiles.put("courier-bold", "/fonts/qcb.pfb"); //$NON-NLS-1$ //$NON-NLS-2$
		standardFontFiles.put("courier-oblique", "/fonts/qci.pfb"); //$NON-NLS-1$ //$NON-NLS-2$
		standardFontFiles.put("courier-boldoblique", "/fonts/qcbi.pfb"); //$NON-NLS-1$ //$NON-NLS-2$
		standardFontFiles.put("helvetica", "/fonts/qh.pfb"); //$NON-NLS-1$ //$NON-NLS-2$
		standardFontFiles.put("helvetica-bold", "/fonts/qhb.pfb"); //$NON-NLS-1$ //$NON-NLS-2$
		standardFontFiles.put("helvetica-oblique", "/fonts/qhi.pfb"); //$NON-NLS-1$ //$NON-NLS-2$
		standardFontFiles.put("helvetica-boldoblique", "/fonts/qhbi.pfb"); //$NON-NLS-1$ //$NON-NLS-2$
		standardFontFiles.put("times-roman", "/fonts/qt.pfb"); //$NON-NLS-1$ //$NON-NLS-2$
		standardFontFiles.put("times-bold", "/fonts/qtb.pfb"); //$NON-NLS-1$ //$NON-NLS-2$
		standardFontFiles.put("times-italic", "/fonts/qti.pfb"); //$NON-NLS-1$ //$NON-NLS-2$
		standardFontFiles.put("times-bolditalic", "/fonts/qtbi.pfb"); //$NON-NLS-1$ //$NON-NLS-2$
		standardFontFiles.put("symbol", "/fonts/qsy.pfb"); //$NON-NLS-1$ //$NON-NLS-2$
		standardFontFiles.put("zapfdingbats", "/fonts/qzd.pfb"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Both are assigned in the last static block; Java runs static blocks in text order, and that
	 * block comes after the tables above.
	 */
	private final static BaseFontObject defaultFont;
	private final static FontProgram fallbackFontFile;

	/**
	 * Maps the abbreviations to standard font names, for example HeBo to Helvetica-Bold;
	 * getStandardFont reads it.
	 */
	private static Hashtable abbreviationToFontName =
		new Hashtable();
	static {
		abbreviationToFontName.put("CoBO", "Courier-BoldOblique");
		abbreviationToFontName.put("CoBo", "Courier-Bold");
		abbreviationToFontName.put("CoOb","Courier-Oblique");
		abbreviationToFontName.put("Cour", "Courier");
		abbreviationToFontName.put("HeBO", "Helvetica-BoldOblique");
		abbreviationToFontName.put("HeBo", "Helvetica-Bold");
		abbreviationToFontName.put("HeOb", "Helvetica-Oblique");
		abbreviationToFontName.put("Helv", "Helvetica");
		abbreviationToFontName.put("Helvetica", "Helvetica");
		abbreviationToFontName.put("Symb", "Symbol");
		abbreviationToFontName.put("TiBI", "Times-BoldItalic");
		abbreviationToFontName.put("TiBo", "Times-Bold");
		abbreviationToFontName.put("TiIt", "Times-Italic");
		abbreviationToFontName.put("TiRo", "Times-Roman");
		abbreviationToFontName.put("ZaDb", "ZapfDingbats");
	}
	/**
	 * Reverse direction of abbreviationToFontName, public for use outside this class.
	 */
	public static Hashtable fontNameToAbbreviation = 
		new Hashtable();
	static {
		fontNameToAbbreviation.put("Courier-BoldOblique", "CoBO");
		fontNameToAbbreviation.put("Courier-Bold", "CoBo");
		fontNameToAbbreviation.put("Courier-Oblique", "CoOb");
		fontNameToAbbreviation.put("Courier", "Cour");
		fontNameToAbbreviation.put("Helvetica-BoldOblique", "HeBO");
		fontNameToAbbreviation.put("Helvetica-Bold", "HeBo");
		fontNameToAbbreviation.put("Helvetica-Oblique", "HeOb");
		fontNameToAbbreviation.put("Helvetica", "Helv");
		fontNameToAbbreviation.put("Symbol", "Symb");
		fontNameToAbbreviation.put("Times-BoldItalic", "TiBI");
		fontNameToAbbreviation.put("Times-Bold", "TiBo");
		fontNameToAbbreviation.put("Times-Italic", "TiIt");
		fontNameToAbbreviation.put("Times-Roman", "TiRo");
		fontNameToAbbreviation.put("ZapfDingbats", "ZaDb");
	}

	static {
		// Default font is Helvetica at size 10 with StandardEncoding. The fallback program is the
		// bundled Helvetica match, returned whenever an embedded file cannot be used and
		// substitutes are allowed.
		defaultFont = SystemFonts.createBaseFont("Helvetica", 10, FontEncoderBase.forName("StandardEncoding"), FontSettings.create());
		fallbackFontFile = SystemFonts.findFontMatch("Helvetica").getProgram(); //$NON-NLS-1$
	}

	/**
	 * Tries, in order, a render-hint font for the name derived at fontSize, then Helvetica at
	 * fontSize if substitutes are allowed; otherwise it throws a PDFException with the given
	 * message.
	 */
	public static BaseFontObject createSubstituteFont(float fontSize, String message, String fontName) throws PDFException {
		BaseFontObject res;

		FontEncoderBase encoding = FontEncoderBase.forName("StandardEncoding"); //$NON-NLS-1$

		// see if the render hints can provide a substitute font for us.
		Font substitute = PDFRenderHints.getSubstituteFont(fontName);
		if (substitute != null) {
			return createFallbackFont(substitute.deriveFont(fontSize), fontName, fontSize);
		} else if (PDFErrorHandling.isUseSubstituteFont()) {
			res = SystemFonts.createBaseFont("Helvetica", fontSize, encoding, null); //$NON-NLS-1$
			return res;
		} else {
			throw new PDFException(message);
		}
	}

	/**
	 * 
	 * @param msg Error message to show if an alternate font cannot be used
	 * @return Alternate font program if allowed
	 * @throws PDFException If alternate font not allowed
	 */
	private FontProgram useFallbackFontFile(String msg) throws PDFException {
		if (PDFErrorHandling.isUseSubstituteFont()) {
			return fallbackFontFile;
		} else {
			throw new PDFException(msg);
		}
	}
	
	/**
	 * Created on first call and then reused, sharing the fallback program and the resources with
	 * this factory.
	 */
	private FontMapper getFontMapper() {
		if (fontMapper == null) {
			fontMapper = new FontMapper(fallbackFontFile, resources);
		}
		return fontMapper;
	}
	    
    /**
     * Only the abbreviation keys, plus the full name Helvetica, are recognized: TiRo gives
     * Times-Roman, while Times-Roman itself gives null.
     */
    public static BaseFontObject getStandardFont(String name, float fontSize) {
		String properFontName = null;
		properFontName = (String)abbreviationToFontName.get(name);
		
	    if (properFontName != null) {
	    	return SystemFonts.createBaseFont(properFontName, fontSize, null, null);
	    } 
    	
    	return null;
	}
    
	/**
	 * Returns the bundled Type 1 file for a standard font name in any letter case, or null if the
	 * name is not in the table.
	 */
	public static InputStream getStandardFontResource(String name) {
		String resFontFile = (String)standardFontFiles.get(name.toLowerCase());
		if (resFontFile != null) {
			return FontFactory.class.getResourceAsStream(resFontFile);
		}
		return null;
	}

	/**
	 * Both registry and ordering must be known; otherwise there is no CID-to-Unicode map.
	 */
	private ToUnicodeMap loadCMap(String cMapName, String ordering) throws IOException, PDFException {
		if (cMapName != null && ordering != null) {
			return CMapLoader.loadCIDToUnicode(cMapName, ordering);
		}

		return null;
	}
	
	/**
	 * Carries the fallback program out of loadFontFile, so callers can keep building the font with
	 * it and mark it substituted.
	 */
	private static class FontFileException extends PDFException {
		public FontProgram fontFile;

		public FontFileException(String msg, FontProgram fontFile, Throwable t) {
			super(msg, t);
			this.fontFile = fontFile;
		}
	}

	/**
	 * Thrown when a font cannot be found or built; getFont catches it and returns a substitute.
	 */
	public static class FontLoadException extends PDFException {

		private static final long serialVersionUID = 1L;

		public FontLoadException(String msg, Throwable t) {
			super(msg, t);
		}

		public FontLoadException(String msg) {
			super(msg);
		}
	}
}
