package com.solvalio.pdf.stream;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PDFNumber;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfObject;

import java.awt.geom.Rectangle2D;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class PdfConverter {

	public static final int FIRST_INDEX = 0;
	public static final int SECOND_INDEX = 1;

	/**
	 * Create a rectangle from the specified array.
	 * 
	 * @param rectArray
	 *            [x1,y1,x2,y2]
	 */
	public static Rectangle2D.Double toRectangle(PdfArray rectArray) throws PDFException {
		// Returns null for a null array; an array with fewer than four entries is not checked
		// here.
		if (rectArray == null)
			return null;

		double x1 = ObjectUtils.toDouble(rectArray.get(FIRST_INDEX)), y1 = ObjectUtils.toDouble(rectArray.get(SECOND_INDEX)), x2 = ObjectUtils.toDouble(rectArray.get(2)), y2 = ObjectUtils.toDouble(rectArray.get(3));
		double w = x2 - x1, h = y2 - y1;

		// Normalizes corners given in either order, so width and height are never negative.
		// Example: [10,20,4,5] gives x=4, y=5, w=6, h=15.
		if (w < 0) {
			x1 = x1 + w;
			w = Math.abs(w);
		}
		if (h < 0) {
			y1 = y1 + h;
			h = Math.abs(h);
		}

		return new Rectangle2D.Double(x1, y1, w, h);
	}

	/**
	 * Create a rectangle from the specified array, flipping the y coordinate
	 * (for rendering).
	 * 
	 * @param rectArray
	 *            [x1,y1,x2,y2]
	 * @param pageHeight
	 *            The height of the page to flip the coordinates about
	 */
	public static Rectangle2D toFlippedRectangle(PdfArray rectArray, double pageHeight) throws PDFException {
		if (rectArray == null)
			return null;

		double x1 = ObjectUtils.toDouble(rectArray.get(FIRST_INDEX)), y1 = ObjectUtils.toDouble(rectArray.get(SECOND_INDEX)), x2 = ObjectUtils.toDouble(rectArray.get(2)), y2 = ObjectUtils.toDouble(rectArray.get(3));
		double w = x2 - x1, h = y2 - y1;

		if (w < 0) {
			x1 = x1 + w;
			w = Math.abs(w);
		}
		if (h < 0) {
			y1 = y1 + h;
			h = Math.abs(h);
		}

		// Flips about the page height using the top edge y1+h. Example: page height 792 and
		// [0,700,100,750] give y = 792-750 = 42.
		return new Rectangle2D.Double(x1, pageHeight - (y1 + h), w, h);
	}

	/**
	 * Creates a PDF Array object from the specified coordinates
	 * 
	 * @param x1
	 * @param y1
	 * @param x2
	 * @param y2
	 */
	public static PdfArray toPdfArray(double x1, double y1, double x2, double y2) {
		PdfArray arr = new PdfArray();
		arr.add(new PDFNumber(x1));
		arr.add(new PDFNumber(y1));
		arr.add(new PDFNumber(x2));
		arr.add(new PDFNumber(y2));
		return arr;
	}

	/**
	 * Converts a rectangle to PDF Array in the form [x1,y1,x2,y2]
	 * 
	 * @param r
	 *            The rectangle to convert to PdfArray
	 */
	public static PdfArray rectangleToPdfArray(Rectangle2D r) {
		PdfArray arr = new PdfArray();
		arr.add(new PDFNumber(r.getX()));
		arr.add(new PDFNumber(r.getY()));
		arr.add(new PDFNumber((r.getX() + r.getWidth())));
		arr.add(new PDFNumber((r.getY() + r.getHeight())));
		return arr;
	}

	/**
	 * Convert a rectangle to PDF Array and flip the y coordinate (for storing
	 * in the PDF file)
	 * 
	 * @param r
	 *            The rectangle to convert to PdfArray
	 * @param pageHeight
	 *            The height of the page to flip the coordinates about
	 */
	public static PdfArray flippedRectangleToPdfArray(Rectangle2D r, double pageHeight) {
		PdfArray arr = new PdfArray();
		arr.add(new PDFNumber(r.getX()));
		// The stored lower y is the flipped bottom of the rectangle. Example: page height 792,
		// y=42, height 50 give 700, and the upper value is 792-42 = 750.
		arr.add(new PDFNumber(pageHeight - r.getY() - r.getHeight()));
		arr.add(new PDFNumber((r.getX() + r.getWidth())));
		arr.add(new PDFNumber(pageHeight - r.getY()));
		return arr;
	}

	/**
	 * Create a PDF date string from the specified date, in PDF date format
	 * "D:YYYYMMDDHHmmSSOHH'mm'" = "D:" + YYYY year + MM month + DD day +
	 * HHhours + mm minutes + SS seconds + O relationship between local time and
	 * Universal Time ('+', '-', or 'Z') + HH' offset hour +
	 * mm'offset minute
	 * 
	 * @param date
	 */
	public static PDFString toPdfDate(Date date) {
		/* PDF date format is YYYYMMDDHHmmSS + rest (optional) */
		String pdfDate = "D:";

		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		pdfDate += sdf.format(date);

		// The offset is taken for the date itself, so daylight saving in force on that date is
		// included; it is in seconds from here on.
		int offsetDifference = (TimeZone.getDefault().getOffset(date.getTime()) / 1000);

		// Check the offset
		if (offsetDifference > 0)
			pdfDate += '+';
		else if (offsetDifference < 0) {
			pdfDate += '-';
			// The sign is written separately, so the hour and minute parts below are always
			// formatted from a non-negative value.
			offsetDifference = offsetDifference * -1;
		} else
			pdfDate += 'Z';

		// Append the offset hours and minutes
		DecimalFormat df = new DecimalFormat("00");
		// Example: +19800 seconds gives "05'" for hours and then "30'" for minutes, ending in
		// "+05'30'".
		pdfDate += df.format(offsetDifference / 3600) + '\'';
		pdfDate += df.format((offsetDifference % 3600) / 60) + '\'';

		return new PDFString(pdfDate);
	}

	public static Date parsePdfDate(String dateStr) {
		// Returns null for strings without the "D:" prefix or shorter than the four year digits; a
		// null string throws.
		if (dateStr.startsWith("D:") && dateStr.length() >= 6) {
			// Missing trailing fields default to January 1 at 00:00:00.
			int year = 0, month = 1, day = 1, hour = 0, min = 0, sec = 0;

			year = ObjectUtils.toInt(dateStr.substring(2, 6));

			if (dateStr.length() >= 8)
				month = ObjectUtils.toInt(dateStr.substring(6, 8));

			if (dateStr.length() >= 10)
				day = ObjectUtils.toInt(dateStr.substring(8, 10));

			if (dateStr.length() >= 12)
				hour = ObjectUtils.toInt(dateStr.substring(10, 12));
			if (dateStr.length() >= 14)
				min = ObjectUtils.toInt(dateStr.substring(12, 14));
			if (dateStr.length() >= 16)
				sec = ObjectUtils.toInt(dateStr.substring(14, 16));

			// Without a readable '+' or '-' offset the time is read as GMT, which includes a 'Z'
			// suffix.
			TimeZone zone = TimeZone.getTimeZone("GMT");

			if (dateStr.length() >= 19) {
				char diffC = dateStr.charAt(16);
				if (diffC == '+' || diffC == '-') {
					String utcDiffStr = "GMT" + diffC + dateStr.substring(17, 19);
					// Accepts both "HH'mm" and "HHmm" minute forms. With a quote and exactly 21
					// characters, substring(20,22) runs past the end and throws.
					if (dateStr.length() >= 21) {
						if (dateStr.charAt(19) == '\'')
							utcDiffStr += ":" + dateStr.substring(20, 22);
						else
							utcDiffStr += ":" + dateStr.substring(19, 21);
					}

					zone = TimeZone.getTimeZone(utcDiffStr);
				}
			}

			GregorianCalendar cal = new GregorianCalendar(zone);

			// API requires 0 based month
			cal.set(year, month - 1, day, hour, min, sec);
			// Clears the milliseconds left over from the calendar's creation time, so equal
			// strings parse to equal dates.
			cal.set(Calendar.MILLISECOND, 0);

			return new Date(cal.getTime().getTime());
		} else {
			return null;
		}
	}

	/**
	 * Falls back to the default only when the object is absent, not when it holds some other
	 * value.
	 */
	public static int valueOrDefault(PdfObject obj, int defaultVal) {
		return obj == null ? defaultVal : obj.getInt();
	}

}
