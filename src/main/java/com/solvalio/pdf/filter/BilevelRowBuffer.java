/*
 * Writes a 1-bit-per-pixel image row by row into a byte array, most significant bit first, and
 * records the columns where runs start so that the following row can look them up. After
 * startLine, runs are written left to right with fillRun or advance. Color false sets bits to 1;
 * color true leaves them untouched.
 */
package com.solvalio.pdf.filter;

public class BilevelRowBuffer
{
	public byte[] data;
	public int bytesPerRow;
	public int rowIndex;
	public int startColumn;
	public int width;
	public int lineStart;
	public int position;

	/**
	 * Color of the last run written. It is true at the start of a line, so a leading run of color
	 * false is recorded at its column.
	 */
	private boolean dirty;
	private static final int[] leftMask  = { 0xFF, 0x7F, 0x3F, 0x1F, 0x0F, 0x07, 0x03, 0x01, 0x00 };
	private static final int[] rightMask = { 0x00, 0x80, 0xC0, 0xE0, 0xF0, 0xF8, 0xFC, 0xFE, 0xFF };

	RunList runsCurrent;
	RunList runsPrevious;
	RunList changesCurrent;
	RunList changesPrevious;

	public BilevelRowBuffer(byte[] data, int width) {
		this.data = data;
		this.bytesPerRow = (width + 7) / 8;
		this.width = width;
		this.dirty = true;

		runsCurrent = new RunList(width);
		runsPrevious = new RunList(width);
		changesCurrent = new RunList(width);
		changesCurrent.add(width);
		changesPrevious = new RunList(width);
		changesPrevious.add(width);
	}

	public void startLine(int rowIndex) {
		// Bit offset of the row start. Rows are padded to whole bytes, so width 10 gives 2 bytes
		// per row and row 3 starts at bit 48.
		this.lineStart = rowIndex * bytesPerRow * 8;
		this.position = lineStart;
		dirty = true;

		// Swaps the lists so the starts recorded on the finished row become the change lists for
		// this row, and the old change lists are cleared and reused as recorders.
		RunList temp = changesCurrent;
		changesCurrent = runsCurrent;
		runsCurrent = temp;

		temp = changesPrevious;
		changesPrevious = runsPrevious;
		runsPrevious = temp;

		runsCurrent.clear();
		runsPrevious.clear();
	}

	public int peekChange(boolean prev) {
		if (lineStart == 0) {
			return width;
		}
		int offset = position - lineStart;
		// Column 0 becomes -1 so that a change recorded at column 0 is still found.
		if (offset == 0) {
			offset = -1;
		}
		if (prev) {
			return changesPrevious.nextGreaterThan(offset);
		}
		return changesCurrent.nextGreaterThan(offset);
	}

	public int nextChange(boolean prev) {
		if (lineStart == 0) {
			return width;
		}
		int offset = position - lineStart;
		if (offset == 0) {
			offset = -1;
		}
		int b1;
		if (prev) {
			b1 = changesPrevious.nextGreaterThan(offset);
			// Takes the next change in one list, then the next change after that column in the
			// other list.
			return changesCurrent.nextGreaterThan(b1);
		}
		b1 = changesCurrent.nextGreaterThan(offset);
		return changesPrevious.nextGreaterThan(b1);
	}

	public int getColumn() {
		return position - lineStart;
	}

	public void advance(int run, boolean color) {
		// run is a target column here: at column 4, advance(9, c) fills 5 pixels.
		fillRun(lineStart + run - position, color);
	}

	public void fillRun(int run, boolean color) {
		if (run == 0)
			return;
		if (run + position - lineStart > width) {
			run = width - (position - lineStart);
		}

		if (!color) {
			if (dirty) {
				runsPrevious.add(position - lineStart);
			}
			int start = position / 8;
			int end = (position + run) / 8;
			int start_bit = position % 8;
			int end_bit = (position + run) % 8;
			if (start == end) {
				for (int i = 0; i < run; i++) {
					data[start] |= (1 << (7 - start_bit - i));
				}
			}
			else {
				if (start_bit != 0) {
					data[start] |= leftMask[start_bit];
					start++;
				}
				for (; start < end; start++) {
					data[start] = (byte) 0xFF;
				}
				if (end_bit != 0) {
					data[end] |= rightMask[end_bit];
				}
			}
		}
		else {
			if (!dirty) {
				runsCurrent.add(position - lineStart);
			}
		}
		position += run;
		dirty = color;
	}
}
