package com.solvalio.pdf.stream;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PDFDictionary;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfObject;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Page labels from the catalog's PageLabels number tree. Each range starts at a page index and
 * gives a numbering style (S: D decimal, R or r roman, A or a letters; none for a prefix only), a
 * prefix (P) and the first number (St, default 1).
 */
public class PageLabelFormatter {
	/**
	 * @param pageLabels the root of the PageLabels number tree
	 * @param pageIndex the page, from 0
	 * @return the page's label, or null when no range covers the page
	 */
	public static String getLabel(PDFDictionary pageLabels, int pageIndex) throws PDFException {
		// Filled in by findRange across the whole tree; found[1] stays null when no range starts
		// at or before the page.
		Object[] found = new Object[2]; // { start index, label dictionary }
		findRange(pageLabels, pageIndex, found, new IdentityHashMap());
		if (found[1] == null) {
			return null;
		}
		PDFDictionary range = (PDFDictionary) found[1];
		StringBuffer label = new StringBuffer();
		PdfObject prefix = range.getObject("P"); //$NON-NLS-1$
		if (prefix instanceof PDFString) {
			label.append(((PDFString) prefix).getString());
		}
		PdfObject style = range.getObject("S"); //$NON-NLS-1$
		// A range without S gives only its prefix, which may be an empty string rather than null.
		if (style != null) {
			PdfObject startObj = range.getObject("St"); //$NON-NLS-1$
			int start = startObj == null ? 1 : startObj.getInt();
			// Example: a range from page 4 with St 1, S r and P "A-" labels page index 6 as 1 + 6
			// - 4 = 3, "A-iii".
			label.append(format(start + pageIndex - ((Integer) found[0]).intValue(), style.getName()));
		}
		return label.toString();
	}

	/**
	 * Keeps in found the range with the largest start at or before the page.
	 */
	private static void findRange(PDFDictionary node, int pageIndex, Object[] found, Map visited) throws PDFException {
		// Nodes are tracked by identity, so a cycle among the kids ends instead of recursing
		// forever.
		if (visited.put(node, Boolean.TRUE) != null) {
			return;
		}
		PdfObject numsObj = node.getObject("Nums"); //$NON-NLS-1$
		if (numsObj instanceof PdfArray) {
			PdfArray nums = (PdfArray) numsObj;
			for (int i = 0; i < nums.size() - 1; i += 2) {
				int start = nums.getResolved(i).getInt();
				PdfObject range = nums.getResolved(i + 1);
				if (start <= pageIndex && range instanceof PDFDictionary
						&& (found[0] == null || start >= ((Integer) found[0]).intValue())) {
					found[0] = Integer.valueOf(start);
					found[1] = range;
				}
			}
		}
		PdfObject kidsObj = node.getObject("Kids"); //$NON-NLS-1$
		if (kidsObj instanceof PdfArray) {
			PdfArray kids = (PdfArray) kidsObj;
			for (int i = 0; i < kids.size(); i++) {
				PdfObject kid = kids.getResolved(i);
				if (kid instanceof PDFDictionary) {
					findRange((PDFDictionary) kid, pageIndex, found, visited);
				}
			}
		}
	}

	/**
	 * Writes the number in the style: D 12, R XII, r xii, A L (27 is AA, 53 is AAA), a l. An
	 * unknown style writes decimal.
	 */
	static String format(int number, String style) {
		if ("R".equals(style) || "r".equals(style)) { //$NON-NLS-1$ //$NON-NLS-2$
			String roman = toRoman(number);
			return "r".equals(style) ? roman.toLowerCase() : roman; //$NON-NLS-1$
		}
		if (("A".equals(style) || "a".equals(style)) && number > 0) { //$NON-NLS-1$ //$NON-NLS-2$
			// Example: 28 with "A" picks 'B' (27 mod 26 is 1) written 27 / 26 + 1 = 2 times, "BB".
			// Zero and negative numbers fall through to decimal.
			char c = (char) ((style.charAt(0)) + (number - 1) % 26);
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i <= (number - 1) / 26; i++) {
				sb.append(c);
			}
			return sb.toString();
		}
		return Integer.toString(number);
	}

	private static final int[] ROMAN_VALUES = { 1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1 };
	private static final String[] ROMAN_DIGITS = { "M", "CM", "D", "CD", "C", "XC", "L", "XL", "X", "IX", "V", "IV", "I" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$ //$NON-NLS-11$ //$NON-NLS-12$ //$NON-NLS-13$

	private static String toRoman(int number) {
		// Zero and negative numbers are written in decimal; there is no upper limit, 4000 gives
		// "MMMM".
		if (number <= 0) {
			return Integer.toString(number);
		}
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < ROMAN_VALUES.length; i++) {
			while (number >= ROMAN_VALUES[i]) {
				sb.append(ROMAN_DIGITS[i]);
				number -= ROMAN_VALUES[i];
			}
		}
		return sb.toString();
	}
}
