/*
 * Turns PDF color space objects, either names or arrays such as [/Indexed base hival lookup], into
 * ColorSpace2 instances. resolve sends names to the built-in device spaces or, failing that, to
 * the named entry in the given FontContext. It sends arrays to resolveArray, which recurses for
 * base and alternate spaces. Tint transform functions are built through the owning FontCache, and
 * parsed ICC profiles are kept in a per-resolver cache keyed by their stream. The static
 * resolveCached path instead stores whole results in a caller-supplied ObjectCache.
 */
package com.solvalio.pdf.graphics.resources;

import com.solvalio.render.colorspace.CalGrayColorSpace;
import com.solvalio.render.colorspace.CalRGBColorSpace;
import com.solvalio.render.colorspace.ColorSpace2;
import com.solvalio.render.colorspace.DeviceCMYKColorSpace;
import com.solvalio.render.colorspace.DeviceGrayColorSpace;
import com.solvalio.render.colorspace.DeviceNColorSpace;
import com.solvalio.render.colorspace.DeviceRGBColorSpace;
import com.solvalio.render.colorspace.ICCBasedColorSpace;
import com.solvalio.render.colorspace.IndexedColorSpace;
import com.solvalio.render.colorspace.LabColorSpace;
import com.solvalio.render.colorspace.PatternColorSpace;
import com.solvalio.render.colorspace.SeparationColorSpace;
import com.solvalio.render.function.ShadingFunction;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PDFDictionary;
import com.solvalio.pdf.objects.PDFName;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.stream.ObjectCache;
import com.solvalio.pdf.stream.ObjectUtils;

import java.awt.color.ICC_ColorSpace;
import java.awt.color.ICC_Profile;
import java.awt.image.IndexColorModel;

public class ColorSpaceResolver {
	/**
	 * Owning cache, used here only to build Separation and DeviceN tint transforms through
	 * resolveGlyphs.
	 */
	private FontCache source;

	/**
	 * Holds ICCBasedColorSpace instances keyed by their profile stream; only profiles that parse
	 * and convert a test color are stored.
	 */
	private ObjectCache cache;
	private static final String WHITE_POINT_KEY = "whitepoint";
	private static final String BLACK_POINT_KEY = "blackpoint";
	private static final String GAMMA_KEY = "gamma";
	private static final String RANGE_KEY = "range";
	private static final String MATRIX_KEY = "matrix";
	public static final String DEVICE_RGB = "DeviceRGB";
	public static final String DEVICE_GRAY = "DeviceGray";
	public static final String DEVICE_CMYK = "DeviceCMYK";
	private static final String CAL_RGB = "CalRGB";
	private static final String CAL_GRAY = "CalGray";
	private static final String CAL_CMYK = "CalCMYK";
	private static final String ICC_BASED = "ICCBased";
	private static final String PATTERN = "Pattern";
	private static final String SEPARATION = "Separation";
	private static final String INDEXED = "Indexed";
	private static final String DEVICE_N = "DeviceN";
	private static final String LAB = "Lab";
	private static final String RGB_ABBREV = "RGB";
	private static final String GRAY_ABBREV = "G";
	private static final String CMYK_ABBREV = "CMYK";
	private static final String INDEXED_ABBREV = "I";
	private static final String ALTERNATE_KEY = "Alternate";

	public ColorSpaceResolver(FontCache fs) {
		source = fs;
		cache = new ObjectCache();
	}

	/**
	 * Names are tried as built-in spaces first, so a resource entry called DeviceRGB never shadows
	 * the device space. Returns null when a name is neither built in nor found in res, or when res
	 * is null; any other object type throws.
	 */
	public ColorSpace2 resolve(PdfObject cs, FontContext res) throws PDFException {
		if (cs instanceof PdfArray) {
			return resolveArray((PdfArray) cs, res);
		} else if (cs instanceof PDFName) {
			ColorSpace2 scs = resolveSimple((PDFName) cs);

			if (scs == null && res != null) {
				PdfObject pe = res.getColorSpace(((PDFName) cs).getName());
				if (pe != null) {
					// The entry found may itself be a name or an array, so it goes back through
					// resolve with the same resources.
					scs = resolve(pe, res);
				}
			}

			return scs;
		} else
			throw new PDFException("Invalid color space: " + cs.toString());
	}

	/**
	 * Maps the full device names and their abbreviations to shared singletons, and gives a bare
	 * Pattern no underlying space. Any other name yields null so that resolve can consult the
	 * resources.
	 */
	private ColorSpace2 resolveSimple(PDFName cs) {
		ColorSpace2 scs = null;
		String colorSpace = cs.getName();

		if (ObjectUtils.namesEqual(colorSpace, DEVICE_RGB) || ObjectUtils.namesEqual(colorSpace, RGB_ABBREV)) {
			scs = DeviceRGBColorSpace.getInstance();
		} else if (ObjectUtils.namesEqual(colorSpace, DEVICE_GRAY) || ObjectUtils.namesEqual(colorSpace, GRAY_ABBREV)) {
			scs = DeviceGrayColorSpace.getInstance();
		} else if (ObjectUtils.namesEqual(colorSpace, DEVICE_CMYK) || ObjectUtils.namesEqual(colorSpace, CMYK_ABBREV)) {
			scs = DeviceCMYKColorSpace.getInstance();
		} else if (ObjectUtils.namesEqual(colorSpace, PATTERN)) {
			scs = new PatternColorSpace(null);
		}

		return scs;
	}

	/**
	 * Builds an array of exactly defaultLength entries. With a null array every slot gets
	 * defaultValue, so (null, 3, 1.0) gives {1, 1, 1}; otherwise the first defaultLength elements
	 * are read and defaultValue goes unused.
	 */
	public static double[] toDoubleArray(PdfArray array, int defaultLength, double defaultValue) throws PDFException {
		double[] values = new double[defaultLength];
		for (int i = 0; i < defaultLength; i++) {
			if (array == null) {
				values[i] = defaultValue;
			} else {
				values[i] = ObjectUtils.toDouble(array.getResolved(i));
			}
		}

		return values;
	}

	private ColorSpace2 resolveArray(PdfArray array, FontContext res) throws PDFException {
		// Element 0 must be the family name; the cast fails for anything else.
		String colorSpace = ((PDFName) array.getResolved(0)).getName();

		if (ObjectUtils.namesEqual(colorSpace, CAL_GRAY)) {
			PDFDictionary dict = (PDFDictionary) array.getResolved(1);

			PdfArray whitePoint = (PdfArray) dict.get(WHITE_POINT_KEY);
			PdfArray blackPoint = (PdfArray) dict.get(BLACK_POINT_KEY);
			PdfObject gamma = dict.get(GAMMA_KEY);
			// Entries are passed through as found, so missing ones arrive as null for the color
			// space to handle.
			return new CalGrayColorSpace(whitePoint, blackPoint, gamma);
		} else if (ObjectUtils.namesEqual(colorSpace, CAL_RGB)) {
			PDFDictionary dict = (PDFDictionary) array.getResolved(1);

			PdfArray whitePoint = (PdfArray) dict.get(WHITE_POINT_KEY);
			PdfArray blackPoint = (PdfArray) dict.get(BLACK_POINT_KEY);
			PdfArray gamma = (PdfArray) dict.get(GAMMA_KEY);
			PdfArray matrix= (PdfArray) dict.get(MATRIX_KEY);
			return new CalRGBColorSpace(whitePoint, blackPoint, gamma, matrix);
		} else if (ObjectUtils.namesEqual(colorSpace, LAB)) {
			PDFDictionary dict = (PDFDictionary) array.getResolved(1);

			PdfArray whitePoint = (PdfArray) dict.get(WHITE_POINT_KEY);
			// Lab is the only family here that rejects a missing white point; the black point and
			// range stay null when absent.
			if (whitePoint == null)
				throw new PDFException("Missing white point in Lab color space.");

			float[] whitePointValues = ObjectUtils.toFloatArray(whitePoint);

			PdfArray blackPoint = (PdfArray) dict.get(BLACK_POINT_KEY);
			float[] blackPointValues = null;

			if (blackPoint != null)
				blackPointValues = ObjectUtils.toFloatArray(blackPoint);

			float[] range1 = null;
			float[] range2 = null;
			PdfArray range = (PdfArray) dict.get(RANGE_KEY);
			if (range != null) {
				range1 = new float[2];
				range2 = new float[2];

				// Range holds four numbers, [amin amax bmin bmax], which are split into the a pair
				// and the b pair.
				range1[0] = ObjectUtils.toFloat(range.getResolved(0));
				range1[1] = ObjectUtils.toFloat(range.getResolved(1));
				range2[0] = ObjectUtils.toFloat(range.getResolved(2));
				range2[1] = ObjectUtils.toFloat(range.getResolved(3));
			}

			return new LabColorSpace(whitePointValues, blackPointValues, range1, range2);
		} else if (ObjectUtils.namesEqual(colorSpace, CAL_CMYK)) {
			// CalCMYK is treated as plain DeviceCMYK.
			return DeviceCMYKColorSpace.getInstance();
		} else if (ObjectUtils.namesEqual(colorSpace, PATTERN)) {
			ColorSpace2 cs = null;

			// An underlying space is taken from index 1 when present; otherwise DeviceRGB is
			// assumed.
			if (array.size() > 1) {
				cs = resolve(array.getResolved(1), res);
			} else {
				cs = DeviceRGBColorSpace.getInstance();
			}

			return new PatternColorSpace(cs);
		} else if (ObjectUtils.namesEqual(colorSpace, SEPARATION)) {
			// Layout is [/Separation name alternate tintTransform]; the alternate is resolved
			// recursively and the transform is built as a function by the owning FontCache.
			String colorant = ((PDFName) array.getResolved(1)).getName();
			ColorSpace2 bcs = resolve(array.getResolved(2), res);
			ShadingFunction tinttransform = source.resolveGlyphs(array.getResolved(3));

			return new SeparationColorSpace(colorant, bcs, tinttransform);
		} else if (ObjectUtils.namesEqual(colorSpace, DEVICE_N)) {
			// Same layout as Separation, but with an array of colorant names that is passed on
			// unparsed.
			PdfArray colorants = (PdfArray) array.getResolved(1);
			ColorSpace2 acs = resolve(array.getResolved(2), res);
			ShadingFunction tt = source.resolveGlyphs(array.getResolved(3));

			return new DeviceNColorSpace(colorants, acs, tt);
		} else if (ObjectUtils.namesEqual(colorSpace, INDEXED) || ObjectUtils.namesEqual(colorSpace, INDEXED_ABBREV)) {
			// Layout is [/Indexed base hival lookup]; the base is resolved first because the
			// lookup table is read in the base space's component count.
			ColorSpace2 bcs = resolve(array.getResolved(1), res);
			int maxIndex = ObjectUtils.toInt(array.getResolved(2));
			IndexColorModel icm = buildIndexModel(bcs, array.getResolved(3), maxIndex);
			return new IndexedColorSpace(icm, bcs);
		} else if (ObjectUtils.namesEqual(colorSpace, ICC_BASED)) {
			return resolveIccBased(array, res);

		} else if (ObjectUtils.namesEqual(colorSpace, DEVICE_RGB) || ObjectUtils.namesEqual(colorSpace, RGB_ABBREV)) {
			// Device names can also appear as one-element arrays.
			return DeviceRGBColorSpace.getInstance();
		} else if (ObjectUtils.namesEqual(colorSpace, DEVICE_GRAY) || ObjectUtils.namesEqual(colorSpace, GRAY_ABBREV)) {
			return DeviceGrayColorSpace.getInstance();
		} else if (ObjectUtils.namesEqual(colorSpace, DEVICE_CMYK) || ObjectUtils.namesEqual(colorSpace, CMYK_ABBREV)) {
			return DeviceCMYKColorSpace.getInstance();
		} else
			throw new PDFException("Unsupported color space: " + colorSpace);
	}

	/**
	 * Returns the cached space when present. Otherwise the profile is parsed and test-converted.
	 * On any Throwable the /Alternate space is resolved; when it is missing, /N picks DeviceGray
	 * for 1, DeviceRGB for 3 and DeviceCMYK for 4, and any other count is an error. Fallback
	 * results are not cached, so a bad profile is parsed again on each call.
	 */
	public ColorSpace2 resolveIccBased(PdfArray array, FontContext res) throws PDFException {
		ICCBasedColorSpace icc = null;
		PdfStream ps = (PdfStream) array.getResolved(1);
		icc = (ICCBasedColorSpace) cache.get(ps);
		if (icc == null) {
			// If the profile cannot be used, the /Alternate color space is
			// used, or else a device color space chosen by /N.

			int nValue = ObjectUtils.toInt(ps.get("n"));

			try {
				ICC_Profile icp = ICC_Profile.getInstance(ps.getDecodedStream());
				icc = new ICCBasedColorSpace(icp);

				// Verify that we are able to get rgb values
				ICC_ColorSpace iccs = icc.getICCColorSpace();
				float values[] = new float[icp.getNumComponents()];
				// Use middle value for input to ICC profile
				for (int i = 0; i < values.length; i++) {
					// Takes the midpoint of each component's range, e.g. 0.5 for 0..1 or 0.0 for
					// -1..1; converting it proves the profile can produce RGB before it is cached.
					values[i] = iccs.getMinValue(i) + (iccs.getMaxValue(i) - iccs.getMinValue(i)) / 2;
				}
				iccs.toRGB(values);

				// Reached only after toRGB succeeded, so failing profiles never enter the cache.
				cache.put(ps, icc);
			} catch (Throwable t) {
				// not a ICC profile

				PdfObject alternate = ps.get(ALTERNATE_KEY);
				if (alternate == null) {
					if (nValue == 1)
						return DeviceGrayColorSpace.getInstance();
					else if (nValue == 3)
						return DeviceRGBColorSpace.getInstance();
					else if (nValue == 4)
						return DeviceCMYKColorSpace.getInstance();
					else
						throw new PDFException("Invalid ICC based color space.");
				} else {
					return resolve(alternate, res);
				}
			}

			return icc;
		} else
			return icc;
	}

	/**
	 * Decodes the lookup table into an 8-bit IndexColorModel with maxValue+1 RGB entries. Each
	 * entry takes componentCount bytes, scales them to 0..1 and converts them through the base
	 * space. Example: a DeviceRGB base, hival 3 and a 9-byte string give colorsInColorTable =
	 * min(4, 9/3) = 3, so entries 0 to 2 are filled and entry 3 keeps zero bytes, i.e. black.
	 */
	private static IndexColorModel buildIndexModel(ColorSpace2 colorSpace, PdfObject lookup, int maxValue)
			throws PDFException {
		byte colorTable[] = null;

		// hival of an indexed color space lies in the range 0 to 255
		maxValue = Math.max(0, Math.min(maxValue, 255));

		if (lookup instanceof PdfStream) {
			PdfStream ps = (PdfStream) lookup;
			// Stream tables are used whole; only the color count computed below bounds how much is
			// read.
			colorTable = ps.getDecodedBytes();
		} else if (lookup instanceof PDFString) {
			PDFString s = (PDFString) lookup;
			byte[] stringBytes = s.getBytes();
			// String tables are cut to what hival needs; shorter strings keep their own length.
			int tableLength = Math.min((maxValue + 1) * colorSpace.getComponentCount(), stringBytes.length);
			colorTable = new byte[tableLength];
			for (int i = 0; i < tableLength; ++i)
				colorTable[i] = stringBytes[i];
		} else
			throw new PDFException("Invalid lookup table in indexed color space.");

		// Integer division drops a trailing partial color, so offset never runs past the table.
		int colorsInColorTable = Math.min(maxValue + 1, colorTable.length / colorSpace.getComponentCount());

		// Sized for all maxValue+1 entries even when the table is short; unfilled slots stay zero.
		byte rgbTable[] = new byte[3 * (maxValue + 1)];

		int offset = 0;
		float cs[] = new float[colorSpace.getComponentCount()];

		for (int i = 0; i < colorsInColorTable; ++i) {
			for (int j = 0; j < colorSpace.getComponentCount(); ++j) {
				cs[j] = (colorTable[offset++] & 0xFF) / 255f;
			}

			// toRgb returns a packed 0xRRGGBB value, which is split into three bytes below.
			int rgb = colorSpace.toRgb(cs);

			rgbTable[i * 3] = (byte) ((rgb & 0xFF0000) >> 16);
			rgbTable[i * 3 + 1] = (byte) ((rgb & 0xFF00) >> 8);
			rgbTable[i * 3 + 2] = (byte) (rgb & 0xFF);
		}

		// Has no alpha, and always holds maxValue+1 entries, between 1 and 256.
		return new IndexColorModel(8, maxValue + 1, rgbTable, 0, false);
	}

	/**
	 * Memoizes by the color space object itself in the caller's cache. Arrays go through the
	 * owning FontCache's resolver, and anything else is treated as a name.
	 */
	public static ColorSpace2 resolveCached(PdfObject cs, FontContext res, FontCache source, ObjectCache cache)
			throws PDFException {
		ColorSpace2 scs = (ColorSpace2) cache.get(cs);
		if (scs == null) {
			if (cs instanceof PdfArray) {
				scs = source.resolveColorSpace((PdfArray) cs, res);
			} else {
				scs = resolveNamedCached((PDFName) cs, res, source, cache);
			}

			// Stores the result under the original object, so a later call with the same name or
			// array skips resolution.
			cache.put(cs, scs);
		}

		return scs;

	}

	private static ColorSpace2 resolveNamedCached(PDFName cs, FontContext res, FontCache fontCache, ObjectCache cache)
			throws PDFException {
		// The FontCache resolver already checks built-in names and then the resources' color space
		// entries.
		ColorSpace2 scs = fontCache.resolveColorSpace(cs, res);

		if (scs == null) {
			// Runs when the FontCache resolver returned null; the resource entry is resolved
			// through resolveCached, so it is also cached under its own object.
			PdfObject pe = res.getColorSpace(cs.getName());
			scs = resolveCached(pe, res, fontCache, cache);
		}

		return scs;
	}

}
