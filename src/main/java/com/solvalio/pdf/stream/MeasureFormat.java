package com.solvalio.pdf.stream;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PDFDictionary;
import com.solvalio.pdf.objects.PDFName;
import com.solvalio.pdf.objects.PDFNumber;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfObject;

import java.util.Vector;

/**
 * A number format dictionary (NumberFormat) of a measure: how a measured value in one unit is
 * converted and labelled.
 */
public class MeasureFormat {
	/**
	 * These defaults are kept for every entry the dictionary leaves out: no label, factor 1,
	 * decimal, denominator 100, one space on either side.
	 */
	private String unitLabel = "";

	private double conversionFactor = 1;

	private String fractionFormat = "D";

	private int denominator = 100;

	private String prefixSpacing = " ";

	private String suffixSpacing = " ";

	public MeasureFormat(String unitLabel, double conversionFactor) {
		this.unitLabel = unitLabel;
		this.conversionFactor = conversionFactor;
	}

	/**
	 * Reads a number format dictionary: U, C, F (D decimal, F fraction, R round, T truncate), D,
	 * PS and SS; missing entries keep their PDF defaults.
	 */
	public MeasureFormat(PDFDictionary dict) throws PDFException {
		// U, F, PS and SS are taken only when they have the expected type; C and D are taken from
		// any value that is present.
		PdfObject o = dict.getValue("U");
		if (o instanceof PDFString)
			unitLabel = ((PDFString) o).getText();
		if (dict.getValue("C") != null)
			conversionFactor = ObjectUtils.toDouble(dict.getValue("C"));
		if (dict.getValue("F") instanceof PDFName)
			fractionFormat = dict.getValue("F").getName();
		if (dict.getValue("D") != null)
			denominator = ObjectUtils.toInt(dict.getValue("D"));
		if (dict.getValue("PS") instanceof PDFString)
			prefixSpacing = ((PDFString) dict.getValue("PS")).getText();
		if (dict.getValue("SS") instanceof PDFString)
			suffixSpacing = ((PDFString) dict.getValue("SS")).getText();
	}

	/**
	 * @return the formats of an array of number format dictionaries; entries of other types are
	 *         skipped
	 */
	public static Vector readFormats(PdfArray array) throws PDFException {
		Vector formats = new Vector();
		for (int i = 0; i < array.size(); i++) {
			// Resolved, so format dictionaries stored indirectly are read as well.
			PdfObject o = array.getResolved(i);
			if (o instanceof PDFDictionary)
				formats.add(new MeasureFormat((PDFDictionary) o));
		}
		return formats;
	}

	/**
	 * Replaces the contents of the target array with the formats; does nothing when the target is
	 * not an array or there are no formats.
	 */
	public static void writeFormats(Vector formats, PdfObject target) {
		if (!(target instanceof PdfArray) || formats == null)
			return;
		PdfArray array = (PdfArray) target;
		// The same array object is emptied and refilled, so every holder of the target sees the
		// new formats; removing from the end avoids shifting elements.
		while (array.size() > 0)
			array.removeAt(array.size() - 1);
		for (int i = 0; i < formats.size(); i++)
			array.add(((MeasureFormat) formats.get(i)).toDictionary());
	}

	public PDFDictionary toDictionary() {
		// Every entry is written, defaults included, so reading and writing a format makes its
		// missing entries explicit.
		PDFDictionary d = new PDFDictionary();
		d.set("Type", new PDFName("NumberFormat"));
		d.set("U", new PDFString(unitLabel));
		d.set("C", new PDFNumber(conversionFactor));
		d.set("F", new PDFName(fractionFormat));
		d.set("D", new PDFNumber(denominator));
		d.set("PS", new PDFString(prefixSpacing));
		d.set("SS", new PDFString(suffixSpacing));
		return d;
	}

	public String getUnitLabel() {
		return unitLabel;
	}

	public double getConversionFactor() {
		return conversionFactor;
	}

	public String getFractionFormat() {
		return fractionFormat;
	}

	public int getDenominator() {
		return denominator;
	}

	public String getPrefixSpacing() {
		return prefixSpacing;
	}

	public String getSuffixSpacing() {
		return suffixSpacing;
	}
}
