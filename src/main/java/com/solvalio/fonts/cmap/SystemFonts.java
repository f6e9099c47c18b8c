/*
 * Resolves the names of fonts that are not embedded to parsed font programs or Java fonts.
 * findFontMatch normalises a name by dropping a six-letter subset prefix, turning commas into
 * hyphens and lowercasing it, then maps aliases. It accepts only the standard keys of urwFiles and
 * loads them through loadStandard, which caches programs. findSubstituteFontMatch reduces any
 * other name to a standard one by the words it contains. findFont and deriveSubstituteFont return
 * Java fonts at size 1 or at a given size. createBaseFont combines the two lookups into a laid-out
 * DerivedFont. All state is in static tables shared by every caller.
 */
package com.solvalio.fonts.cmap;

import com.solvalio.cmap.BaseFontObject;
import com.solvalio.cmap.DerivedFont;
import com.solvalio.cmap.FontDescriptor;
import com.solvalio.cmap.FontResource;
import com.solvalio.cmap.GlyphLayout;
import com.solvalio.fonts.cmap.encoding.FontEncoder;
import com.solvalio.fonts.cmap.encoding.FontEncoderBase;
import com.solvalio.fonts.cmap.program.FontProgram;
import com.solvalio.fonts.cmap.settings.FontSettings;
import com.solvalio.logging.Log;
import com.solvalio.pdf.graphics.resources.FontFactory;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

/**
 * Fonts that are not embedded: the standard 14 from bundled programs (/fonts/... or, where those
 * are not shipped, the URW base 35 Type 1 fonts that Debian's fonts-urw-base35 installs), known
 * substitutions, and installed Java fonts.
 */
public class SystemFonts {
	/**
	 * Tried in this order, only when no bundled resource exists; each directory is joined with the
	 * urwFiles value plus ".t1".
	 */
	private static final String[] URW_DIRS = { "/usr/share/fonts/type1/urw-base35/", "/usr/share/fonts/urw-base35/" };
	/**
	 * Keys are the normalised lowercase standard names, and they are also the only names
	 * findFontMatch accepts.
	 */
	private static final Hashtable urwFiles = new Hashtable();
	static {
		urwFiles.put("courier", "NimbusMonoPS-Regular");
		urwFiles.put("courier-bold", "NimbusMonoPS-Bold");
		urwFiles.put("courier-oblique", "NimbusMonoPS-Italic");
		urwFiles.put("courier-boldoblique", "NimbusMonoPS-BoldItalic");
		urwFiles.put("helvetica", "NimbusSans-Regular");
		urwFiles.put("helvetica-bold", "NimbusSans-Bold");
		urwFiles.put("helvetica-oblique", "NimbusSans-Italic");
		urwFiles.put("helvetica-boldoblique", "NimbusSans-BoldItalic");
		urwFiles.put("times-roman", "NimbusRoman-Regular");
		urwFiles.put("times-bold", "NimbusRoman-Bold");
		urwFiles.put("times-italic", "NimbusRoman-Italic");
		urwFiles.put("times-bolditalic", "NimbusRoman-BoldItalic");
		urwFiles.put("symbol", "StandardSymbolsPS");
		urwFiles.put("zapfdingbats", "D050000L");
	}

	/** other spellings of the standard names */
	private static final Hashtable aliases = new Hashtable();
	static {
		// Every alias value is a urwFiles key; an alias is applied once and never chained.
		aliases.put("times", "times-roman");
		aliases.put("courier-italic", "courier-oblique");
		aliases.put("courier-bolditalic", "courier-boldoblique");
		aliases.put("helvetica-italic", "helvetica-oblique");
		aliases.put("helvetica-bolditalic", "helvetica-boldoblique");
		aliases.put("times-oblique", "times-italic");
		aliases.put("times-boldoblique", "times-bolditalic");
	}

	/**
	 * Parsed programs by normalised key, guarded by the class lock of loadStandard; only
	 * successful loads are stored, so a font that cannot be found is searched for again on every
	 * call.
	 */
	private static final Hashtable programs = new Hashtable();
	/**
	 * Filled on first use by findFont; it stays empty if font enumeration throws.
	 */
	private static Set installedFamilies;

	private static String stripSubset(String name) {
		// The length check leaves at least one character after the '+'; for example,
		// "ABCDEF+Arial,Bold" becomes "arial-bold".
		if (name.length() > 7 && name.charAt(6) == '+') {
			name = name.substring(7);
		}
		return name.replace(',', '-').toLowerCase();
	}

	/**
	 * The bundled program of one of the standard 14 fonts, or null for any other name.
	 */
	public static FontMatch findFontMatch(String baseFont) {
		if (baseFont == null) {
			return null;
		}
		String key = stripSubset(baseFont);
		// For example, "Times" normalises to "times" and is then mapped to "times-roman".
		if (aliases.get(key) != null) {
			key = (String) aliases.get(key);
		}
		// Any name other than the fourteen standard keys stops here without touching the disk.
		if (urwFiles.get(key) == null) {
			return null;
		}
		// The result can still be null when neither the resource nor a file exists, or when
		// parsing fails.
		FontProgram prog = loadStandard(key);
		return prog == null ? null : new FontMatch(key, prog);
	}

	private static synchronized FontProgram loadStandard(String key) {
		FontProgram prog = (FontProgram) programs.get(key);
		if (prog != null) {
			return prog;
		}
		try {
			// A bundled resource takes precedence over installed files.
			InputStream in = FontFactory.getStandardFontResource(key);
			// The loop stops at the first file that exists.
			for (int i = 0; in == null && i < URW_DIRS.length; i++) {
				File f = new File(URW_DIRS[i] + urwFiles.get(key) + ".t1");
				if (f.exists()) {
					in = new FileInputStream(f);
				}
			}
			if (in == null) {
				return null;
			}
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			// The whole program is read into memory before it is parsed.
			while ((n = in.read(buf)) > 0) {
				bos.write(buf, 0, n);
			}
			in.close();
			prog = new FontProgram(ByteBuffer.wrap(bos.toByteArray()));
			programs.put(key, prog);
			return prog;
		} catch (IOException | FontProgram.ParseException e) {
			// Read and parse errors are logged and treated like a missing font.
			Log.log(e);
			return null;
		}
	}

	/**
	 * A standard font standing in for another name, chosen by family words and style in the name
	 * (Arial and most sans fonts become Helvetica).
	 */
	public static FontMatch findSubstituteFontMatch(String baseFont) {
		if (baseFont == null) {
			return null;
		}
		String n = stripSubset(baseFont);
		// Style is taken from substrings: "arial-boldmt" is bold, and "black" and "heavy" also
		// count as bold.
		boolean bold = n.contains("bold") || n.contains("black") || n.contains("heavy");
		boolean italic = n.contains("italic") || n.contains("oblique");
		String family;
		// Symbol and dingbats are checked first and keep no style.
		if (n.contains("symbol")) {
			return findFontMatch("Symbol");
		} else if (n.contains("dingbat")) {
			return findFontMatch("ZapfDingbats");
		} else if (n.contains("courier") || n.contains("mono")) {
			family = "Courier";
		} else if (n.contains("times") || n.contains("roman") || n.contains("serif") && !n.contains("sans") || n.contains("georgia") || n.contains("garamond")) {
			family = "Times";
		} else {
			family = "Helvetica";
		}
		String style;
		if (family.equals("Times")) {
			// Times uses -Roman and -Italic, while the other families use -Oblique and no suffix
			// for regular; for example, "Arial,BoldItalic" gives "Helvetica-BoldOblique".
			style = bold ? (italic ? "-BoldItalic" : "-Bold") : (italic ? "-Italic" : "-Roman");
		} else {
			style = bold ? (italic ? "-BoldOblique" : "-Bold") : (italic ? "-Oblique" : "");
		}
		return findFontMatch(family + style);
	}

	/** An installed Java font of exactly that family name, or null. */
	public static Font findFont(String baseFont) {
		if (baseFont == null) {
			return null;
		}
		// The family list is built once under the class lock.
		synchronized (SystemFonts.class) {
			if (installedFamilies == null) {
				installedFamilies = new HashSet();
				try {
					installedFamilies.addAll(Arrays.asList(GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames()));
				} catch (Throwable t) {
					// no fonts on a headless machine without fontconfig
				}
			}
		}
		// Case is kept here because family names are compared exactly with installed names; commas
		// are not replaced, unlike in stripSubset.
		String name = baseFont.length() > 7 && baseFont.charAt(6) == '+' ? baseFont.substring(7) : baseFont;
		// The family is the text before the first '-' or ','; for example, "Verdana,Bold" gives
		// "Verdana".
		String family = name.split("[-,]")[0];
		if (!installedFamilies.contains(family)) {
			return null;
		}
		String lower = name.toLowerCase();
		int style = (lower.contains("bold") ? Font.BOLD : 0) | (lower.contains("italic") || lower.contains("oblique") ? Font.ITALIC : 0);
		return new Font(family, style, 1);
	}

	/** A logical Java font of the descriptor's kind (serif, fixed pitch, bold, italic). */
	public static Font deriveSubstituteFont(String baseFont, FontDescriptor descriptor, float fontSize) {
		String family = Font.SANS_SERIF;
		int style = Font.PLAIN;
		if (descriptor != null) {
			// Fixed pitch is checked before serif, so a fixed-pitch serif font becomes monospaced.
			if (descriptor.isFixedPitch()) {
				family = Font.MONOSPACED;
			} else if (descriptor.isSerif()) {
				family = Font.SERIF;
			}
			style = (descriptor.isBold() ? Font.BOLD : 0) | (descriptor.isItalic() ? Font.ITALIC : 0);
		}
		return new Font(family, style, 1).deriveFont(fontSize);
	}

	/**
	 * A standard font at a size; a null encoding takes the program's own.
	 */
	public static BaseFontObject createBaseFont(String name, float size, FontEncoderBase encoding, FontSettings settings) {
		// An exact standard name is tried before the word-based guess; the guess always names a
		// standard font, so null here means the program could not be loaded, or that name was
		// null.
		FontMatch match = findFontMatch(name);
		if (match == null) {
			match = findSubstituteFontMatch(name);
		}
		if (match == null) {
			return null;
		}
		FontProgram prog = match.getProgram();
		// Symbol and ZapfDingbats always use the program's own encoding, whatever encoding is
		// passed.
		if (encoding == null || name.toLowerCase().startsWith("symbol") || name.toLowerCase().startsWith("zapfdingbats")) {
			encoding = prog.getEncoding();
		}
		FontEncoder fenc = new FontEncoder(encoding, null, false, null);
		DerivedFont font = new DerivedFont(name, fenc, null, new FontResource());
		font.setLayout(new GlyphLayout(prog, font, fenc, size, null));
		// The font is marked ready only after its layout is set.
		font.setReady(true);
		return font;
	}
}
