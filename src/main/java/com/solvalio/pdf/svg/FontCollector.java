/*
 * Walks a content stream and records, per font name, the glyphs its text operators show. Each
 * glyph is a character code paired with the first Unicode character it maps to. visitObject
 * handles plain text-show operators and the string operands of text arrays, using the font in the
 * tracked text state. visitForm walks a form's operators with a nested collector that works on a
 * copy of the state with the form matrix applied. That collector writes into the same map, so
 * glyphs shown inside forms appear in the one result.
 */
package com.solvalio.pdf.svg;

import com.solvalio.cmap.BaseFontObject;
import com.solvalio.fonts.cmap.encoding.GlyphMapping;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.content.ops.DrawOp;
import com.solvalio.pdf.content.ops.FormObject;
import com.solvalio.pdf.content.ops.TextArrayOp;
import com.solvalio.pdf.content.ops.TextShowOperator;
import com.solvalio.pdf.content.ops.state.GraphicsStateTracker;
import com.solvalio.pdf.content.ops.visit.ContentVisitor;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.objects.PdfArray;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;

/**
 * Collects, per font name, the glyphs that shown text uses (forms included): each code with the
 * Unicode character it stands for. Codes without Unicode or without an outline are left out.
 */
class FontCollector extends ContentVisitor {
	/**
	 * Keyed by getFontName, so two fonts with the same name share one entry, which keeps the font
	 * object seen first.
	 */
	private HashMap<String, FontUsage> fonts = new HashMap<String, FontUsage>();

	FontCollector(GraphicsStateTracker state) {
		super(state);
	}

	HashMap<String, FontUsage> collect(List<?> content) {
		visit(new Vector<Object>(content));
		// The map is never cleared, so a second collect call adds to the results of the first and
		// returns the same map.
		return fonts;
	}

	@Override
	protected void visitObject(DrawOp op) {
		BaseFontObject font = state.textState.font;
		// Without a font or its char map the codes cannot be mapped, so the operator adds nothing.
		if (font == null || font.getCharMap() == null) {
			return;
		}
		if (op instanceof TextShowOperator) {
			add(font, ((TextShowOperator) op).getChars());
		} else if (op instanceof TextArrayOp) {
			PdfArray operands = ((TextArrayOp) op).getOperands();
			// A text array mixes strings with numeric spacing adjustments; only the string
			// operands carry codes.
			for (int i = 0; i < operands.size(); i++) {
				try {
					if (operands.getResolved(i) instanceof PDFString) {
						add(font, ((PDFString) operands.getResolved(i)).getChars());
					}
				} catch (PDFException e) {
					// an operand that cannot be read shows nothing
				}
			}
		}
	}

	@Override
	protected void visitForm(FormObject form) {
		// The copy keeps the form's matrix out of the outer walk's state; the nested collector
		// takes this map in place of its own empty one.
		GraphicsStateTracker formState = state.copy();
		formState.ctm.concatenate(form.getFormXObject().getMatrix());
		FontCollector nested = new FontCollector(formState);
		nested.fonts = fonts;
		nested.visit(form.getFormXObject().getOperations());
	}

	private void add(BaseFontObject font, char[] chars) {
		FontUsage usage = fonts.get(font.getFontName());
		if (usage == null) {
			usage = new FontUsage(font);
			fonts.put(font.getFontName(), usage);
		}
		GlyphMapping mapping = font.getCharMap().mapChars(chars);
		// Only the first character of each code's text is kept, so a code whose text is "fi" is
		// recorded as 'f'.
		char[] codes = mapping.getCharCodes(false);
		for (int i = 0; i < codes.length; i++) {
			String text = mapping.getText(i);
			// Codes with no Unicode text or no glyph outline are skipped.
			if (text != null && text.length() > 0 && font.getGlyphOutline(codes[i]) != null) {
				usage.glyphs.add(new GlyphUsage(codes[i], text.charAt(0)));
			}
		}
	}

	/**
	 * A font and the glyphs used from it.
	 */
	static class FontUsage {
		private BaseFontObject font;
		private HashSet<GlyphUsage> glyphs = new HashSet<GlyphUsage>();

		FontUsage(BaseFontObject font) {
			this.font = font;
		}

		BaseFontObject getFont() {
			return font;
		}

		HashSet<GlyphUsage> getGlyphs() {
			return glyphs;
		}
	}

	/**
	 * A code shown in a font and the character it stands for.
	 */
	static class GlyphUsage {
		private char charCode;
		private char unicode;

		GlyphUsage(char charCode, char unicode) {
			this.charCode = charCode;
			this.unicode = unicode;
		}

		char getCharCode() {
			return charCode;
		}

		char getUnicode() {
			return unicode;
		}

		@Override
		public boolean equals(Object o) {
			// Equality uses both code and character, so the set drops repeats. The same code seen
			// with two different characters is kept twice.
			return o instanceof GlyphUsage && ((GlyphUsage) o).charCode == charCode && ((GlyphUsage) o).unicode == unicode;
		}

		@Override
		public int hashCode() {
			// For example, code 65 with 'A' (65) hashes to 65 * 31 + 65 = 2080.
			return charCode * 31 + unicode;
		}
	}
}
