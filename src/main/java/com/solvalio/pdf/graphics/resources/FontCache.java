/*
 * Collects the font resources registered from pages and offers several views of them. It is also
 * the entry point that hands image, form, function, color space, pattern and font descriptor
 * requests to a ResourceFactory built around this instance. addFont wraps each font dictionary and
 * its FontContext in a PageResources and appends it to the fonts vector, which every font listing
 * reads. For de-duplication, fonts are matched by comparing five entries of their resolved
 * dictionaries by value, and a string key built from three of those entries serves as the hash.
 */
package com.solvalio.pdf.graphics.resources;

import com.solvalio.cmap.BaseFontObject;
import com.solvalio.cmap.FontDescriptor;
import com.solvalio.render.colorspace.ColorSpace2;
import com.solvalio.render.function.ShadingFunction;
import com.solvalio.render.image2.PdfImage;
import com.solvalio.page.FormXObject;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.graphics.ResourceListProvider;
import com.solvalio.pdf.objects.PDFDictionary;
import com.solvalio.pdf.objects.PDFName;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfReference;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.stream.ObjectCache;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

public class FontCache implements ResourceListProvider {
	private ResourceFactory factory;
	/**
	 * Only addFont adds to it and nothing here removes from it, so the same dictionary can appear
	 * several times.
	 */
	private Vector fonts; // elements are containers for page resources
	
	public FontCache() {
		// The factory receives this instance, so the resources it builds can call back into this
		// cache.
		factory = new ResourceFactory(this);
		fonts = new Vector();
	}
	
	/**
	 * Keeps first-seen order and drops duplicates by PageFont equality, with a linear contains
	 * check for each font.
	 */
	public List getFonts(){
		Vector flist = new Vector();
		for (int i = 0; i < fonts.size(); i++){
			Vector fl = ((FontContext)fonts.get(i)).getFonts(this);
			for (int j = 0; j < fl.size(); ++j){
				PageFont d = (PageFont) fl.get(j);
				if (!flist.contains(d)){
					flist.add(d);
				}
			}
		}
		return flist;
	}

	/**
	 * Merges the entries of every stored context through a HashSet, so duplicates by FontEntry
	 * equality vanish but the returned order is not stable.
	 */
	public List getFontList() {
		Set fl = new HashSet();
		for (int i = 0; i < fonts.size(); i++){
			Vector flist = ((FontContext)fonts.get(i)).getFontEntries(this);
			fl.addAll(flist);
		}
		
		return new Vector(fl);
	}
	
	
	/**
	 * Groups entries with FontKey, whose equality is sameFont, and returns one entry per group.
	 * HashSet.add keeps the first entry met, and which one that is depends on getFontList's
	 * unordered iteration.
	 */
	public Vector getUniqueFontNames(){
		Iterator<FontEntry> fonts = getFontList().iterator();
		Set<FontKey> uniqueFonts = new HashSet<FontKey>();

		while (fonts.hasNext())
			uniqueFonts.add(new FontKey(fonts.next()));

		Iterator<FontKey> fonts2 = uniqueFonts.iterator();
		Vector flist = new Vector(uniqueFonts.size());
		while (fonts2.hasNext()){
			FontEntry fe = fonts2.next().getFont();
			flist.add(fe);
		}
		
		return flist;
	}
	
	
	/**
	 * Pairwise scan that removes every later entry matching an earlier one by sameFont, keeping
	 * the first. It edits the fresh Vector from getFontList in place, and its cost grows with the
	 * square of the entry count.
	 */
	public List getNonDuplicateFonts(){
		List list = getFontList();
		
		//compare fonts
		for (int a = 0; a < list.size(); a++){
			int b = a+1;
			while (b < list.size()){
				if (sameFont((FontEntry)list.get(a), (FontEntry)list.get(b))){
					list.remove(b);
					// Stepping back cancels the increment below, so the element that slid into
					// index b is also checked.
					b--;
				}
				
				b++;
			}
		}
		
		return list;
	}
	
	/**
	 * Summarizes an encoding for hashing. A name is used as is; a dictionary gives its base
	 * encoding name plus the first glyph name in Differences and that array's length. For base
	 * WinAnsiEncoding and Differences [32 /space /a] the key is WinAnsiEncodingspace3. Other types
	 * and read errors give an empty string.
	 */
	private static String buildFontKey(PdfObject  encoding) {
		if (encoding instanceof PDFName) {
			return ((PDFName)encoding).getName();
		}
		if (encoding instanceof PDFDictionary) {
			PDFDictionary encodingDictionary = (PDFDictionary)encoding;
			try {
				String fontKey = "";
				
				PDFName baseEncoding = (PDFName)encodingDictionary.get("baseencoding");
				if (baseEncoding != null) {
					fontKey += baseEncoding.getName();	
				}
				
				PdfArray differences = (PdfArray)encodingDictionary.get("differences");
				if (differences != null) {
					for (int i = 0; i < differences.size(); ++i) {
						PdfObject item = differences.getResolved(i);
						if (item instanceof PDFName) {
							
							//only the first name and the array size go into the key
							return fontKey + ((PDFName)item).getName( ) + differences.size();
						}
					}
				}
				
				return fontKey;
			} catch (PDFException x) {
				return "";
			}
		} else {
			return "";
		}
	}
	
	/**
	 * Wraps a FontEntry so that hash sets treat fonts as equal under sameFont. hashCode draws only
	 * on entries that sameFontDict also compares; adding a field to the hash that equality ignores
	 * would split matching fonts into separate groups.
	 */
	private static class FontKey {
		private FontEntry _font;
		
		public FontKey(FontEntry font) {
			_font = font;
		}

		@Override
		public boolean equals(Object obj) {
			if ((obj instanceof FontKey)) {
				return sameFont(_font, ((FontKey)obj).getFont());				
			}
			
			return false;
		}
		
		FontEntry getFont() {
			return _font;
		}
		
		@Override
		public int hashCode() {
			String fontKey = "";
			try {
				PDFDictionary fontDictionary = (PDFDictionary)_font.getFontObject().resolve();
				
				PDFName baseFont = (PDFName)fontDictionary.get("basefont");
				if (baseFont != null) {
					fontKey = baseFont.getName();
				}
				
				PDFName subtype = (PDFName)fontDictionary.get("subtype");
				if (subtype != null) {
					fontKey += subtype.getName();
				}
				
				PdfObject encoding = fontDictionary.get("encoding");
				if (encoding != null) {
					fontKey += buildFontKey(encoding);
				}
			} catch (PDFException x) {
				// On a read error the hash uses whatever key was built so far.
				x.printStackTrace();
			}
			
			return fontKey.hashCode();
		}
	}
	
	/**
	 * Any failure, including a font object that does not resolve to a dictionary, counts as not
	 * the same.
	 */
	private static boolean sameFont(FontEntry font1, FontEntry font2) {
		try {
			PDFDictionary pd1 = (PDFDictionary) (font1.getFontObject ().resolve ());
			PDFDictionary pd2 = (PDFDictionary) (font2.getFontObject ().resolve ());
			
			return sameFontDict(pd1, pd2);
		} catch (Exception x){
			return false;
		}
	}
	
	/**
	 * The same dictionary object returns true at once. Otherwise basefont, subtype,
	 * fontdescriptor, encoding and widths must all match by value, and && stops at the first
	 * mismatch.
	 */
	public static boolean sameFontDict(PDFDictionary pd1, PDFDictionary pd2){
		try{
			if (pd1 == pd2){
				return true;
			}
			
			boolean same = true;
			
			//check basefont
			same = same && sameValue(pd1.get("basefont"), pd2.get("basefont"));
			
			//check subtype
			same = same && sameValue(pd1.get("subtype"), pd2.get("subtype"));
			
			//check font descriptor
			same = same && sameValue(pd1.get("fontdescriptor"), pd2.get("fontdescriptor"));
			
			//check encoding
			same = same && sameValue(pd1.get("encoding"), pd2.get("encoding"));
			
			//check widths
			same = same && sameValue( pd1.get("widths"),  pd2.get("widths"));
			
			return same;
		}catch (Exception x){
			return false;
		}
	}
	
	/**
	 * Two missing entries match; one missing entry does not.
	 */
	private static boolean sameValue(PdfObject po1, PdfObject po2) throws PDFException{
		if (po1 == null || po2 == null){
			return (po1 == null && po2 == null);
		} else {
			return po1.equalsValue(po2);
		}
	}

	/**
	 * Each call appends a new wrapper, even for a dictionary that was already added; the listing
	 * methods deal with the duplicates.
	 */
	public PageResources addFont(FontContext resources, PDFDictionary fdict) throws PDFException {
		PageResources font =  new PageResources(resources, fdict);
		fonts.add(font);
		
		return font;
	}

	/**
	 * Goes through the image factory's uncached path, resolving the color space through the
	 * caller's cache.
	 */
	public PdfImage createImage(PdfStream imgNode, FontContext res, ObjectCache cache) throws PDFException {
		return factory.getImageFactory().createImageWithResources(this, imgNode, res, cache);
	}
	
	/**
	 * Uses the image factory's cache keyed by the stream's reference, so repeated calls for one
	 * image object return the same PdfImage.
	 */
	public PdfImage createRawImage(PdfStream imgNode, FontContext res) throws PDFException {
		return factory.getImageFactory().createImage(imgNode, res);
	}
	
	public FormXObject createStream(PdfStream strNode, FontContext res) throws PDFException {
		return factory.getFormFactory().createForm(strNode, res);
	}

	/**
	 * Builds a shading function from a function object; the color space resolver uses it for tint
	 * transforms.
	 */
	public ShadingFunction resolveGlyphs(PdfObject array) throws PDFException {
		return factory.getFunctionFactory().createFunction(array);
	}

	/**
	 * Delegates to the factory's ColorSpaceResolver, so built-in names are checked before the
	 * resources are consulted.
	 */
	public ColorSpace2 resolveColorSpace(PdfObject array, FontContext res) throws PDFException {
		return factory.getColorSpaceResolver().resolve(array, res);
	}

	public BaseFontObject createPattern(PDFDictionary dict, float secondsPerPt, FontContext parent) throws PDFException {
		return factory.getPatternFactory().getFont(dict, secondsPerPt, parent);
	}
	
	public BaseFontObject createNamedPattern(PDFDictionary dict, float secondsPerPt, FontContext parent, String frbase) throws PDFException {
		return factory.getPatternFactory().getFont(dict, secondsPerPt, parent, frbase);
	}

	public FontDescriptor createFontDescriptor(PDFDictionary fd) throws PDFException {
		return factory.getFontDescriptorFactory().createFontDescriptor(fd);
	}
	
	public LayerManager getPdfCaches() {
		return factory.getPdfCaches();
	}
	
	public ResourceFactory getFactory(){
		return factory;
	}

	/**
	 * Drops the cached image for oldRef, so the next createRawImage call for it builds the image
	 * again.
	 */
	public void clearResources(PdfReference oldRef) {
		factory.getImageFactory().clearImageCache(oldRef);
	}
}
