package com.solvalio.pdf.text;

import com.solvalio.logging.Log;
import com.solvalio.pdf.TextPosition;
import com.solvalio.pdf.TextPositionWithContext;
import com.solvalio.pdf.stream.ErrorMessages;
import com.solvalio.pdf.stream.ObjectUtils;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Vector;

/**
 * A text segment is a group of characters in a line with the same font.
 * If a word crosses more than one font, it is split into several segments.
 * The following operations are provided:
 * 1) add a character to the segment
 * 2) split the segment
 * 3) get the vertical position of the segment
 */
public class TextSegment implements Comparable {
	// minimum ratio of overlap vs. glyph height that qualifies as "on the same line"
	private static final double OVERLAP_RATIO = 0.75;
	
	/**
	 * Rectangle in untransformed text space with the baseline at y = 0; the transform maps it to
	 * device space to give the corners, baseline and angle.
	 */
	private Rectangle2D bounds;
	private double ascent, descent;
	private double width;
	private double fontSize;
	private double angle;
	private AffineTransform transform;
	private boolean vertical;
	private Point2D.Double upperLeft;
	private Line2D.Double baseline;
	private Point2D.Double upperRight;
	private Point2D.Double lowerLeft;
	private Point2D.Double lowerRight;
	private String text;
	/**
	 * Start offset of each character along the run, in the same units as width; index i matches
	 * text.charAt(i).
	 */
	private Vector charOffsets;

	/**
	 * Construct the segment
	 * @param text the string
	 * @param width the number of pixels wide
	 * @param ascent the height above the baseline
	 * @param descent the depth below the baseline (positive)
	 * @param fontSize the fontsize in points
	 */
	public TextSegment(String text, double width, Vector charOffsets, double ascent, double descent, double fontSize) {
		this(text, width, charOffsets, ascent, descent, fontSize, false);
	}
	
	/**
	 * Construct the segment for horizontal or vertical text
	 */
	public TextSegment(String text, double width, Vector charOffsets, double ascent, double descent, double fontSize, boolean vertical) {
		this.text = text;
		this.width = width;
		this.ascent = ascent;
		this.descent = descent;
		this.fontSize = fontSize;
		transform = new AffineTransform();
		this.vertical = vertical;
		
		// Copied, so later appends and shifts never change the caller's vector.
		this.charOffsets = new Vector(charOffsets);
		
		// vertical is assigned above because computeBounds reads it.
		bounds = computeBounds();
		
		// fails fast on a null text
		text.length();
		charOffsets.size();
		
		// Needs bounds and transform already set; corners, angle and baseline all derive from
		// them.
		updateGeometry();
	}

	private Rectangle2D computeBounds() {
		// Vertical text runs downward from y = 0 and is centred on x = 0. Ascent 8, descent 2,
		// width 30 gives (-5, -30, 10, 30) vertically and (0, -2, 30, 10) horizontally.
		if (vertical)
			return new Rectangle2D.Double(-(ascent + descent)/2, -width, descent + ascent, width);
		return new Rectangle2D.Double(0, -descent, width, descent + ascent);
	}

	/**
	 * The transform is kept by reference, so changing the passed object later has no effect until
	 * geometry is recomputed.
	 */
	public void setTransform(AffineTransform transform) {
		this.transform = transform;
		updateGeometry();
	}
	
	/**
	 * Append the given character to the segment (presumably from the same font, and also with a
	 * width equal to the total width + the given letterSpace).
	 */
	public void appendChar(char c, double letterSpace) {
		// The new character starts where the segment currently ends. Corners and baseline are not
		// recomputed here; only the next geometry update refreshes them.
		charOffsets.add(new Double(width));
		
		width += letterSpace;

		bounds = computeBounds();

		text = text + c;
	}

	/**
	 * Append an existing text segment to this segment. We assume that it is in the
	 * same coordinates but that far to the right.
	 * @param appendSeg the segment to be appended
	 */
	public void appendSegment(TextSegment appendSeg) {
		// need to adjust the character offsets before resizing the bound.
		for (int i=0;i<appendSeg.charOffsets.size();i++) {
			// Offsets are rebased by the current width, so width must still hold its old value
			// here. Width 20 and appended offsets 0, 5 give 20, 25.
			double offset = ((Double) appendSeg.charOffsets.get(i)).doubleValue();
			charOffsets.add(new Double(offset + width));
		}
		width += appendSeg.width;
		bounds = computeBounds();

		text += appendSeg.text;
	}
	
	/**
	 * Shift all the character offsets by some amount
	 */
	public void shift(double shift) {
		// Offsets and width move by the same amount, so the last character keeps its extent.
		for (int i=0;i<charOffsets.size();i++) {
			double offset = ((Double) charOffsets.get(i)).doubleValue();
			charOffsets.set(i, new Double(shift + offset));
		}
		width += shift;
		bounds = computeBounds();
	}
	
	/**
	 * Append an existing text segment to this segment. We assume that it is in the
	 * same coordinates but that far to the right.
	 * @param s2 the segment to be appended
	 * @param tmpWidth the empty space between (in dev coordinates)
	 */
	private void appendWithSpacing(TextSegment s2, double tmpWidth) {
		// The union of both device outlines is mapped back through this segment's inverse, so
		// bounds becomes an axis-aligned box in this text space covering both.
		GeneralPath path2D = new GeneralPath(toPath());
		path2D.append(s2.toPath(), true);
		// map device coordinates back into this segment's text space
		AffineTransform inverse;
		try {
			inverse = transform.createInverse();
		} catch (NoninvertibleTransformException e) {
			if (Log.isDebugEnabled()) {
				e.printStackTrace();
			}
			// A singular transform falls back to identity, which leaves device units unconverted.
			inverse = new AffineTransform();
		}
		bounds = inverse.createTransformedShape(path2D).getBounds2D();
		updateGeometry();
		// deltaTransform skips translation, so only the gap's length and direction are converted.
		Point2D.Double spacing = new Point2D.Double(tmpWidth, 0);
		inverse.deltaTransform(spacing, spacing);
		double rotated_tmpWidth = spacing.getX();
		
		// The threshold is compared in device units. A device font size of 10 adds a space for
		// gaps over 3. The space's offset is the old width, so it occupies the gap.
		if( tmpWidth > getDeviceFontSize() * 0.3 ) {
			text += ' ';
			charOffsets.add(new Double(width)); // insert space
		}
		//Add the spaceWidth to our width
		width += rotated_tmpWidth;
		
		//Add the char offsets with spaceWidth added
		for (int i=0;i<s2.charOffsets.size();i++) {
			// Each offset goes from s2's text space to device space and back into this text space.
			// Only x is kept, which assumes both segments run in the same direction.
			Point2D.Double p = new Point2D.Double(((Double)s2.charOffsets.get(i)).doubleValue(), 0);
			s2.transform.deltaTransform(p, p);
			inverse.deltaTransform(p, p);
			double offset_to_append = p.getX();
			charOffsets.add(new Double(offset_to_append + width));
		}
		//Add width
		Point2D.Double p = new Point2D.Double(s2.getWidth(), 0);
		s2.transform.deltaTransform(p, p);
		inverse.deltaTransform(p, p);
		double rotated_width = p.getX();
		width += rotated_width;
		text += s2.text;
	}

	/**
	 * @param tmpWidth skip over space
	 */
	public void advance(double tmpWidth) {
		// Only width changes; bounds, offsets and corners stay as they are.
		width += tmpWidth;
	}
	/**
	 * Trim the segment to lie within a zone (or the intersection thereof)
	 * @param zone the rectangle (in text coordinates)
	 * @return false if there is an empty intersection
	 */
	public boolean trimToRect(Rectangle2D zone) {
		// check at every character to find overlapping rectangles
		Rectangle2D.Double testRect = new Rectangle2D.Double();
		
		double left = -1, right = -1;
		int left_i = -1, right_i = -1;
		
		// Each character is probed with a small box, tested after the transform against zone. Only
		// the first contiguous run of hits is kept.
		for(int i = 0; i< charOffsets.size(); i++) {
			double off = ((Double)charOffsets.get(i)).doubleValue();
			// width of character
			double cw = width - off;
			// The last character extends to the segment width; every other character extends to
			// the next offset.
			if( i < charOffsets.size() - 1 )
				cw = ((Double)charOffsets.get(i+1)).doubleValue()  - off;
			
			// Zero- or negative-width characters can neither start nor end the kept range.
			if(cw <= 0)
				continue;
			
			// assume the character occupies a fraction of the width
			
			if(vertical) {
				testRect.x = -(ascent + descent)/2;
				testRect.width = ascent + descent;
				testRect.y = -off - cw/3;
				testRect.height = cw/3;
			} else {
				// The box covers the middle third of the advance and the lower half of the ascent,
				// so a neighbour barely touching the zone is not picked up.
				testRect.x = off + cw/3;
				testRect.width = cw/3;
				testRect.y = 0;
				testRect.height = ascent * 0.5;
			}
			
			Shape tr = transform.createTransformedShape(testRect);
			
			if(tr.intersects(zone)) { // rectangle intersects zone
				if(left == -1) {
					left = off;
					left_i = i;
				}
			} else {
				if(left != -1) { // just left the zone
					right = off;
					right_i = i;
					break;
				}
			}
		}
		
		if(left == -1)
			return false;
		
		if(right == -1){
			right = width;
			// No miss after the first hit: keep everything through the end of the text.
			right_i = text.length();
		}
		
		text = text.substring(left_i, right_i);
		charOffsets = new Vector(charOffsets.subList(left_i, Math.min(right_i, charOffsets.size())));
		width = right;
		
		// replace our bounding rectangle, chop to left and right
		if (vertical)
			bounds = new Rectangle2D.Double(-(ascent + descent)/2, -width, descent + ascent, width);
		else 
			bounds = new Rectangle2D.Double(left, -descent, right - left, descent + ascent);
		
		updateGeometry();
		
		return true;
	}


	/**
	 * @return the number of pixels wide
	 */
	public double getWidth() {
		return width;
	}

	private static int indexOfMatch(String match, String orig, boolean caseSensitive, boolean wholeWords, int orig_start){
		
		int ioOf = -1;		
		// Quotes are replaced one character for one, so indices found here still index the
		// unnormalized text.
		orig = normalizeQuotes(orig);
		
		if (match == null || orig == null){
			return ioOf;
		}
		
		if (!caseSensitive){
			ioOf = orig.toLowerCase().indexOf(match.toLowerCase(), orig_start);
		} else {
			ioOf = orig.indexOf(match, orig_start);
		}
		
		// A hit with an ASCII letter or digit on either side is rejected, and the search resumes
		// one character later by recursion.
		if (ioOf >= 0 && wholeWords){
			
			if (ioOf > 0 && isWordChar(orig.charAt(ioOf-1))){
				return indexOfMatch(match, orig, caseSensitive, wholeWords, ioOf+1);
			}
			
			if (ioOf + match.length() < orig.length() && isWordChar(orig.charAt(ioOf + match.length()))){
				return indexOfMatch(match, orig, caseSensitive, wholeWords, ioOf+1);
			}
		}
		
		return ioOf;
	}
	
	/**
	 * ASCII only; accented letters and other scripts count as word boundaries.
	 */
	private static boolean isWordChar(char c){
		if ('a' <= c && c <= 'z' || 'A' <= c && c <= 'Z'){
			return true;
		}
		
		if ('0' <= c && c <= '9'){
			return true;
		}
		
		return false;
	}
	
	private static String contextBefore(String title, int match_start){
		
		int maxL = 10;
		
		// With 10 or fewer characters before the match, the whole prefix is returned, even a
		// partial word.
		if (match_start - maxL <= 0){
			return title.substring(0, match_start);
		}
		
		String subS = title.substring(match_start-maxL, match_start);
		// The leading partial word is dropped. In "the quick brown fox" with the match at 16, the
		// window "ick brown " becomes "brown ".
		int s = subS.indexOf(" ");
		if (s >= 0){
			subS = subS.substring(s+1);
		}
		
		return subS;
	}
	
	private static String contextAfter(String title, int match_end){
		
		int maxL = 30;
		
		// Up to 30 characters follow the match. A truncated window is cut back at its last space.
		if (match_end + maxL >= title.length()){
			return title.substring(match_end, title.length());
		}
		
		String subS = title.substring(match_end, match_end+maxL);
		
		int s = subS.lastIndexOf(" ");
		if (s >= 0){
			subS = subS.substring(0,s);
		}
		
		return subS;
	}
	
	/**
	 * Find the string in the content, and record all TextPositions where match occurs.
	 * @param match the string to search
	 * @param content the vector of previous segments
	 * @return vector of TextPosition for each match.
	 */
	public static Vector findTextPositions(String match, Vector content, boolean caseSensitive, boolean wholeWords) {
		Vector textPositions = new Vector();
		
		if (content == null || content.size() <= 0)
			return textPositions;
		
		for (int i = 0; i < content.size(); i++) {
			match = normalizeQuotes(match);
			
			TextSegment seg = (TextSegment) content.get(i);
			
			if (seg == null)
				continue;
					
			String orig = seg.getText();
			int ioOf = indexOfMatch(match, orig, caseSensitive, wholeWords, 0);
			
			while (ioOf >= 0) {
				TextSegment subSeg = seg.subSegment(ioOf, ioOf + match.length());
				textPositions.add(subSeg.toTextPosition());
				// Restarting at ioOf + 1 allows overlapping matches: "aa" in "aaa" is found at 0
				// and 1.
				ioOf = indexOfMatch(match, orig, caseSensitive, wholeWords, ioOf + 1);
			}
		}
		return textPositions;
	}

	/**
	 * Find every instance of the search string in the segment list
	 * @param pgNo
	 * @param match the string to find
	 * @param content the vector of TextSegments
	 * @return vector of TextPositionWithContext for each match.
	 */
	public static Vector findTextPositionsWithContext(String match, Vector content, int pgNo, boolean caseSensitive, boolean wholeWords) {
		Vector textPositions = new Vector();
		
		if (content == null || content.size() <= 0)
			return textPositions;
		
		match = normalizeQuotes(match);
		
		for (int i = 0; i < content.size(); i++) {
			TextSegment seg = (TextSegment) content.get(i);
			
			if (seg == null)
				continue;
					
			String orig = seg.getText();
			int ioOf = indexOfMatch(match, orig, caseSensitive, wholeWords, 0);
			
			while (ioOf >= 0) {
				int end = ioOf + match.length();
				// The prefix is "(" plus the first character of the "Page" string, the page number
				// and ") ", followed by the preceding context.
				String pre_text = "(" + ErrorMessages.instance.getString("Page").charAt(0) + pgNo + ") " + contextBefore(orig, ioOf);
				String post_text = contextAfter(orig, end);
				String main_text = orig.substring(ioOf, end);
				TextSegment subSeg = seg.subSegment(ioOf, end);
				textPositions.add(subSeg.toTextPositionWithContext(pgNo, pre_text, main_text, post_text));
				ioOf = indexOfMatch(match, orig, caseSensitive, wholeWords, ioOf + 1);
			}
		}
		return textPositions;
	}

	/*
	 * Given a search string, find every text segment that contains instances of that string.
	 */
	public static Vector filterMatching(String match, Vector content, boolean caseSensitive, boolean wholeWords){
		
		Vector responseV = new Vector();
		
		if (content == null || content.size() <= 0)
			return responseV;
		
		match = normalizeQuotes(match);
		
		for (int i = 0; i < content.size(); i++) {
			TextSegment seg = (TextSegment) content.get(i);
			
			if (seg == null)
				continue;
					
			String orig = seg.getText();
			int ioOf = indexOfMatch(match, orig, caseSensitive, wholeWords, 0);
			
			// Each segment is added at most once, however many matches it holds.
			if (ioOf > -1){
				responseV.add(seg);
			}
		}
		
		return responseV;
	}
	
	/*
	 * Some fonts have 'smart' quotes, double quotes that look pretty in print, but don't return the same
	 * character as the search string their equivalent would.
	 * 
	 * What's important here is that we normalize the two types of quote for a more accurate comparison.
	 */
	private static String normalizeQuotes(String cnvt){
		// normalize quotes for better match
		if (cnvt != null){

			cnvt = cnvt.replaceAll("[\u201c\u201d]", "\"");
			cnvt = cnvt.replaceAll("[\u2018\u2019]", "'");
		}
		
		return cnvt;
	}
	
	/**
	 * Merge the TextSegments in the provided vector if they overlap and have the same angle.
	 * @param content - vector of TextSegment objects to be merged
	 * @param intelligentMerge - when false the horizontal gap between segments is taken as an absolute distance
	 */
	public static Vector mergeSegments(Vector content, boolean intelligentMerge) {
		Vector outVec = new Vector();
		if (content == null || content.size() == 0)	return outVec;

		// iterate over all the segments, merging ones where possible...

		// consider each segment and 
		TextSegment prevSeg, s2;

		// Input segments are modified in place and merged into. The returned vector holds the same
		// objects.
		prevSeg = (TextSegment) content.get(0);

		outVec.add(prevSeg);
		// Faux-bold duplicates are removed first so they do not affect the text equality test.
		prevSeg.removeDuplicateChars();
		for (int i = 1; i < content.size(); i++) {
			s2 = (TextSegment) content.get(i);
			s2.removeDuplicateChars();
			if (hasSameAngle(prevSeg, s2)) {

				// if text on same line compute distance between
				Line2D s1Line = prevSeg.getBaseline();
				Line2D s2Line = s2.getBaseline();
				// When this branch drops s2, s2 still becomes prevSeg below.
				if (ObjectUtils.equal(s2.getText(), prevSeg.getText()) && s2Line.getP1().distance(s1Line.getP1()) <= prevSeg.getDeviceFontSize() * 0.15) { 
					// strange double char (same text starting at the same baseline point); drop it
				} else if (!overlapsVertically(s2, prevSeg)) {
					// div is on different line
					outVec.add(s2);
				} else {
                    //Get the horizontal distance between the two segments (Hope that they are in the same direction).
                    double dist = s2Line.getP1().getX() - s1Line.getP2().getX();
                    // Without intelligentMerge, a segment starting left of prevSeg's end is judged
                    // by the size of that overlap. With it, any overlap yields a negative gap and
                    // always merges.
                    if( !intelligentMerge )
                        dist = Math.abs( dist );
                    
                    //If they close enough
					if(dist <= prevSeg.getDeviceFontSize() * 1.8) { 
						// The limit is 1.8 × device font size; at size 10, gaps up to 18 merge.
						// Setting s2 to prevSeg makes the next segment compare against the merged
						// result.
						prevSeg.appendWithSpacing(s2, dist);
						s2 = prevSeg;
					} else {
						outVec.add(s2);
					}
				}
			} else {
				outVec.add(s2);

			}
			prevSeg = s2;
		}
		return outVec;
	}

	/**
	 * Remove consecutive character duplicates commonly generated when PDF's employ two glyphs to generate faux bold text.
	 */
	private void removeDuplicateChars() {
		// The i < charOffsets.size() guard stops the scan where offsets run out.
		for (int i = 1; i < text.length(); i++) {
			if (text.charAt(i) == text.charAt(i-1) && i < charOffsets.size()) {
				Double from = (Double)charOffsets.get(i);
				Double to = (Double)charOffsets.get(i-1);
				double diff = from - to;
				// Starts closer than 15% of fontSize count as one glyph drawn twice. At size 12
				// the limit is 1.8, so real doubled letters one advance apart survive.
				if (diff <= fontSize * 0.15) {
					charOffsets.remove(i);
					text = text.substring(0, i).concat(text.substring(i+1, text.length()));
					// Index i is rechecked so a run of three copies collapses to one. Width is
					// left unchanged.
					--i;
				}
			}
		}
	}

	private void updateBaseline() {
		Point2D.Double baselineLeft = new Point2D.Double(bounds.getMinX(), 0);
		Point2D.Double baselineRight = new Point2D.Double(bounds.getMaxX(), 0);
		transform.transform(baselineLeft, baselineLeft);
		transform.transform(baselineRight, baselineRight);
		baseline = new Line2D.Double(baselineLeft, baselineRight);
	}

	/**
	 * Compute upperLeft, upperRight, lowerLeft, lowerRight and update the angle.
	 * Also update the baseline
	 */
	private void updateGeometry() {
		// Upper edge uses maxY: in text space y grows up from the baseline.
		upperLeft = new Point2D.Double(bounds.getMinX(), bounds.getMaxY());
		upperRight = new Point2D.Double(bounds.getMaxX(), bounds.getMaxY());
		lowerLeft = new Point2D.Double(bounds.getMinX(), bounds.getMinY());
		lowerRight = new Point2D.Double(bounds.getMaxX(), bounds.getMinY());
		transform.transform(upperLeft, upperLeft);
		transform.transform(upperRight, upperRight);
		transform.transform(lowerLeft, lowerLeft);
		transform.transform(lowerRight, lowerRight);
		// The angle is the device-space direction of the upper edge.
		angle = Math.atan2(upperRight.getY() - upperLeft.getY(), upperRight.getX() - upperLeft.getX());
		updateBaseline();
	}

	private Line2D getBaseline() {
		return baseline;
	}

	/**
	 * The live point objects are returned, so changes to them alter this segment.
	 */
	public Point2D.Double[] getCorners() {
		return new Point2D.Double[] {upperLeft, upperRight, lowerLeft, lowerRight};
	}

	public Shape toPath() {
		GeneralPath path = new GeneralPath();
		path.moveTo((float)upperLeft.getX(), (float)upperLeft.getY());
		path.lineTo((float)upperRight.getX(), (float)upperRight.getY());
		path.lineTo((float)lowerRight.getX(), (float)lowerRight.getY());
		path.lineTo((float)lowerLeft.getX(), (float)lowerLeft.getY());
		path.closePath();

		return path;
	}
	
	/**
	 * Return the font size of the text transformed into device space
	 */
	private double getDeviceFontSize() {
		// Length of a font-size vector along text x after the transform; translation cancels. Size
		// 12 under a 2× scale gives 24.
		Point2D.Double devStart = new Point2D.Double(0, 0);
		Point2D.Double devEnd = new Point2D.Double(fontSize, 0);
		transform.transform(devStart,devStart);
		transform.transform(devEnd,devEnd);
		double height = devStart.distance(devEnd);
		return height;
	}

	public String getText() {
		return text;
	}

	private AffineTransform getTransform() {
		return transform;
	}

	private boolean isNearZero(double d) {
		if(Math.abs(d) < 0.01)
			return true;
		return false;
	}

	/**
	 * @param s1 one segment
	 * @param s2 the other
	 * @return true if they overlap more than ratio in the vertical dimension
	 */
	private static boolean overlapsVertically(TextSegment s1, TextSegment s2) {
		// we should consider extending the left/right edge of the rectangles
		// for a percentage of the y-gap, to account for very light punctuation

		// compute the y boundaries
		double s1Top = Math.min(s1.upperLeft.y, s1.lowerLeft.y);
		// Only the left edge's device y is used. Heights are taken as lowerLeft.y - upperLeft.y,
		// so a lower edge with the larger device y is expected.
		double s1Bot = Math.max(s1.upperLeft.y, s1.lowerLeft.y);
		double s2Top = Math.min(s2.upperLeft.y, s2.lowerLeft.y);
		double s2Bot = Math.max(s2.upperLeft.y, s2.lowerLeft.y);
		double top = Math.max(s1Top, s2Top);
		double bot = Math.min(s1Bot, s2Bot);
		// For spans 0..10 and 4..14 the ratio is 0.6, which is too low. A superscript spanning
		// 0..5 next to 0..10 gives ratio2 = 1.0 and passes.
		if(top < bot) {
			// compute the overlap fraction of the s1 or s2 height 
			double ratio1 = (bot - top)/(s1.lowerLeft.y - s1.upperLeft.y);
			double ratio2 = (bot - top)/(s2.lowerLeft.y - s2.upperLeft.y);
			
			// take the max to allow superscripts next to the baseline
			double ratio = Math.max(ratio1, ratio2);
			
			if(ratio >= OVERLAP_RATIO)
				return true;
		}
		return false;
	}

	/**
	 * Sort in left to right reading order.
	 * If they overlap vertically, sort by left edge. Otherwise, sort by top edge.
	 */
	public int compareTo(Object o) {
		// Never returns 0; ties on position or angle return -1.
		TextSegment s2 = (TextSegment) o;
		if(hasSameAngle(this, s2)) {
			Line2D s1Line = getBaseline();
			Line2D s2Line = s2.getBaseline();
			if (overlapsVertically(this, s2)) {
				if(s1Line.getX1() > s2Line.getX1())
					return 1;
				return -1;
			}

			// depending on direction, Y has same or opposite sense as reading order
			if (s1Line.getY1() > s2Line.getY1())
				return 1;
			return -1;
		}

		// sort vertical-angled glyphs after horizontal-angled glyphs
		if (isNearZero(angle) && !isNearZero(s2.angle))
			return -1;
		// Angles within 0.01 rad of zero count as horizontal.
		if (!isNearZero(angle) && isNearZero(s2.angle))
			return 1;

		// sort non-horizontal text by angle
		if (angle < s2.angle)
			return -1;
		return 1;
	}


	// is the angle almost the same?
	private static boolean hasSameAngle(TextSegment s1, TextSegment s2) {
		// 0.05 rad is about 2.9 degrees.
		if(Math.abs(s1.angle - s2.angle) < 0.05)
			return true;
		return false;
	}

	public String toString() {
		return "m_Text=" + text + " ,m_StringWidth=" + width + " ,m_OrigRect=" + bounds;
	}

	/**
	 * Compute a text position that encloses the current segment.
	 */
	public TextPosition toTextPosition() {
		// Corner order here is LL, LR, UL, UR, which differs from getCorners.
		Point2D[] corners = new Point2D[] {lowerLeft, lowerRight, upperLeft, upperRight};
		GeneralPath path = new GeneralPath();
		path.moveTo((float)(upperLeft.getX()), (float)(upperLeft.getY()));
		path.lineTo((float)(upperRight.getX()), (float)(upperRight.getY()));
		path.lineTo((float)(lowerRight.getX()), (float)(lowerRight.getY()));
		path.lineTo((float)(lowerLeft.getX()), (float)(lowerLeft.getY()));
		path.closePath();

		return new TextPosition(text, path, corners, angle);
	}
	
	/**
	 * @param pos - the position that this particular instance represents
	 */
	public TextPosition toTextPositionAt(int pos) {
		Point2D[] corners = new Point2D[] {lowerLeft, lowerRight, upperLeft, upperRight};
		GeneralPath path = new GeneralPath();
		path.moveTo((float)(upperLeft.getX()), (float)(upperLeft.getY()));
		path.lineTo((float)(upperRight.getX()), (float)(upperRight.getY()));
		path.lineTo((float)(lowerRight.getX()), (float)(lowerRight.getY()));
		path.lineTo((float)(lowerLeft.getX()), (float)(lowerLeft.getY()));
		path.closePath();

		return new TextPosition(text, path, corners, angle, pos);
	}
	
	/**
	 * Compute a text position that encloses the current segment.
	 * Additionally aggregate the text provided states to different variables.
	 */
	private TextPositionWithContext toTextPositionWithContext(int pgNo, String pre_text, String main_text, String post_text) {
		Point2D[] corners = new Point2D[] {lowerLeft, lowerRight, upperLeft, upperRight};
		GeneralPath path = new GeneralPath();
		path.moveTo((float)(upperLeft.getX()), (float)(upperLeft.getY()));
		path.lineTo((float)(upperRight.getX()), (float)(upperRight.getY()));
		path.lineTo((float)(lowerRight.getX()), (float)(lowerRight.getY()));
		path.lineTo((float)(lowerLeft.getX()), (float)(lowerLeft.getY()));
		path.closePath();
		
		return new TextPositionWithContext(pgNo, pre_text, main_text, post_text, path, corners, angle);
	}

	/**
	 * @return a copy of this segment, untransformed, with every length multiplied by the factor
	 */
	public TextSegment scale(double factor) {
		Vector offsets = new Vector();
		for (int i = 0; i < charOffsets.size(); i++)
			offsets.add(new Double(((Double) charOffsets.get(i)).doubleValue() * factor));
		return new TextSegment(text, width * factor, offsets, ascent * factor, descent * factor, fontSize * factor, vertical);
	}

	/**
	 * @return the characters of this segment laid out along its untransformed baseline
	 */
	public Layout getLayout() {
		double[] offsets = new double[Math.min(text.length(), charOffsets.size())];
		for (int i = 0; i < offsets.length; i++)
			offsets[i] = ((Double) charOffsets.get(i)).doubleValue();
		return new Layout(text, offsets, width, computeBounds(), vertical);
	}

	/**
	 * The characters of a segment in its untransformed text space: each character's box runs
	 * from its offset to the next one's (the last to the width), across the segment's box.
	 * Vertical text runs downward from y = 0.
	 */
	public static class Layout {
		private String text;
		private double[] offsets;
		private double width;
		private Rectangle2D bounds;
		private boolean vertical;

		Layout(String text, double[] offsets, double width, Rectangle2D bounds, boolean vertical) {
			this.text = text;
			this.offsets = offsets;
			this.width = width;
			this.bounds = bounds;
			this.vertical = vertical;
		}

		public Rectangle2D getBounds() {
			return (Rectangle2D) bounds.clone();
		}

		public int getCharCount() {
			return offsets.length;
		}

		public double getWidth() {
			return width;
		}

		public String getText() {
			return text.substring(0, offsets.length);
		}

		public String getText(int start, int end) {
			return text.substring(start, end);
		}

		/**
		 * @return the offset in the segment's text of a layout index: they are the same
		 */
		public int getCharOffset(int index) {
			return index;
		}

		/**
		 * @return the line of a layout index: a segment is one line
		 */
		public int getLineIndex(int index) {
			return 0;
		}

		private double end(int i) {
			return i + 1 < offsets.length ? offsets[i + 1] : width;
		}

		public Rectangle2D getCharBounds(int i) {
			if (vertical)
				return new Rectangle2D.Double(bounds.getX(), -end(i), bounds.getWidth(), end(i) - offsets[i]);
			return new Rectangle2D.Double(offsets[i], bounds.getY(), end(i) - offsets[i], bounds.getHeight());
		}

		/**
		 * @return the box of characters first to last, both included
		 */
		public Rectangle2D getRangeBounds(int first, int last) {
			Rectangle2D r = getCharBounds(Math.max(0, Math.min(first, offsets.length - 1)));
			for (int i = first + 1; i <= last && i < offsets.length; i++)
				r.add(getCharBounds(i));
			return r;
		}

		public boolean isOutsideBox(Point2D p) {
			return !bounds.contains(p);
		}

		/**
		 * @return whether the point lies beyond the line across its direction
		 */
		public boolean isBeyondLine(Point2D p) {
			if (vertical)
				return p.getX() < bounds.getMinX() || p.getX() > bounds.getMaxX();
			return p.getY() < bounds.getMinY() || p.getY() > bounds.getMaxY();
		}

		private double along(Point2D p) {
			return vertical ? -p.getY() : p.getX();
		}

		/**
		 * @return the character under the point along the line, or -1
		 */
		public int charIndexAt(Point2D p) {
			double x = along(p);
			for (int i = 0; i < offsets.length; i++)
				if (x >= offsets[i] && x < end(i))
					return i;
			return -1;
		}

		/**
		 * @return the caret position nearest the point: before the first character whose middle
		 *         lies past it, or after the last
		 */
		public int caretIndexAt(Point2D p) {
			double x = along(p);
			for (int i = 0; i < offsets.length; i++)
				if (x < (offsets[i] + end(i)) / 2)
					return i;
			return offsets.length;
		}
	}

	/**
	 * Create a sub-segment
	 * @param startPos the start character
	 * @param endPos the end character (exclusive)
	 * @return the sub-segment extending from the start of the first char to the end of the last char
	 */
	public TextSegment subSegment(int startPos, int endPos) { 
		Vector tmpOffsets = new Vector();
		// startPos must be below charOffsets.size(). Offsets 0, 5, 11, 18 with width 24 and range
		// (1, 3) give offsets 0, 6, width 13, and a translate of 5.
		double firstOffset = ((Double)charOffsets.get(startPos)).doubleValue(); 
		tmpOffsets.add(new Double(0)); // first char offset is always 0
		for(int i = startPos + 1; (i < endPos) && (i < charOffsets.size()); ++i ) {
			double offset = ((Double)charOffsets.get(i)).doubleValue() - firstOffset;
			tmpOffsets.add(new Double(offset));
		}
		double tmpWidth = width - firstOffset;
		// When endPos is the last index, no offset follows, so width runs to the segment end.
		if( charOffsets.size() >= endPos + 1)
			tmpWidth = ((Double)charOffsets.get(endPos)).doubleValue() - firstOffset;
		// Copied so the translate below leaves this segment's transform untouched.
		AffineTransform tmpTransform = new AffineTransform(getTransform());
		tmpTransform.translate(firstOffset,0);
		TextSegment tSeg = new TextSegment(text.substring(startPos, endPos), tmpWidth, tmpOffsets, 
				ascent, descent, fontSize);
		tSeg.setTransform(tmpTransform);
		return tSeg;
	}
}
