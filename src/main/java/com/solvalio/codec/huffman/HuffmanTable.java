/*
 * Builds a canonical Huffman lookup table whose symbols are integer ranges, and decodes values
 * from a bit stream with it. First, build parses a packed header and a list of code lengths into
 * RangeEntry ranges. The constructor then assigns canonical codes by length and fills a flat cell
 * array indexed by the top codeBits bits of the stream. Finally, decode looks up a cell, consumes
 * its bits and applies any extra bits the table did not resolve.
 */
package com.solvalio.codec.huffman;

import com.solvalio.codec.error.DecodeException;
import com.solvalio.codec.util.ByteUtil;

import java.util.Vector;

public class HuffmanTable {
	final private static int MAX_CODE_BITS = 16;
	final private static int FLAG_FINAL = 1;
	final private static int FLAG_NEGATE = 2;
	final private static int FLAG_SUBTABLE = 4;

	/**
	 * A cell gives the result for one table index: length is the number of bits consumed, and
	 * value is the base or final value. extraBits is the number of bits still to read after the
	 * lookup.
	 */
	public static class Cell
	{
		int value;
		HuffmanTable subtable;
		byte length, extraBits;
		byte flags;
	}

	int codeBits;
	Cell cells[];

	public static HuffmanTable build(DecodeContext context, StreamInfo streamInfo, byte[] table, int offset) throws DecodeException
	{
		int p = offset;

		// header byte: end marker flag, prefix bit width and range bit width
		int flag = table[p++] & 0xFF;
		// Both widths are stored minus one, so each lies in 1..8; for example, flag 0x23 gives an
		// end marker, prefixBits 2 and extraBitsTable 3.
		boolean hasEndMarker = (flag & 1) != 0;
		int prefixBits = ((flag & 0x0E) >> 1) + 1;
		int extraBitsTable = ((flag & 0x70) >> 4) + 1;

		int start = (int) ByteUtil.readUInt32(table, p);
		p += 4;
		int end = (int) ByteUtil.readUInt32(table, p);
		p += 4;

		long value = start;
		Vector entries = new Vector();
		BitReader r = new BitReader(new ByteReader(table, p, streamInfo.length - (p - offset)));

		// Each entry covers 2^extraBits consecutive values from value; for example, start 0 and
		// end 10 with widths 2 then 3 give bases 0 and 4, and the loop stops at 12.
		do {
			int codeLength = r.readBits(prefixBits);
			int extraBits = r.readBits(extraBitsTable);

			entries.add(new RangeEntry(codeLength, extraBits, (int) value));

			// a range of 32 or more bits always covers everything up to the end
			if (extraBits >= 32)
				break;
			value += 1L << extraBits;
		} while (value < end);

		// lower and upper out-of-range entries
		int codeLength = r.readBits(prefixBits);
		// The constructor marks this below-start entry as negate, so its extra bits count down
		// from start-1.
		entries.add(new RangeEntry(codeLength, 32, start - 1));

		codeLength = r.readBits(prefixBits);
		entries.add(new RangeEntry(codeLength, 32, end));

		if (hasEndMarker) {
			codeLength = r.readBits(prefixBits);
			entries.add(new RangeEntry(codeLength, 0, 0));
		}

		RangeEntry e[] = new RangeEntry[entries.size()];
		for (int i = 0; i < e.length; ++i)
			e[i] = (RangeEntry) entries.get(i);

		RangeTable rangeTable = new RangeTable(hasEndMarker, e);
		return new HuffmanTable(rangeTable);
	}

	public HuffmanTable(RangeTable rangeTable) throws DecodeException
	{
		int bl_count[] = new int[256];
		int MAX_BITS = -1;
		int tableBits = 0, code = 0;
		// The index width is the longest code-plus-extra-bits total that fits in 16 bits; a longer
		// entry counts only its code length and reads its extra bits at decode time.
		for (int entryNum = 0; entryNum < rangeTable.entries.length; ++entryNum) {
			int l = rangeTable.entries[entryNum].codeLength;
			if (l > MAX_BITS) {
				for (int i = MAX_BITS + 1; i < l + 1; ++i)
					bl_count[i] = 0;
				MAX_BITS = l;
			}
			bl_count[l]++;
			int b = l + rangeTable.entries[entryNum].extraBits;
			if (b > MAX_CODE_BITS)
				b = l;
			if (b <= MAX_CODE_BITS && tableBits < b)
				tableBits = b;
		}

		int entries = 1 << tableBits;
		codeBits = tableBits;
		cells = new Cell[entries];

		for (int i = 0; i < entries; ++i)
			cells[i] = new Cell();

		// assign canonical codes in order of code length
		bl_count[0] = 0;
		for (int bit = 1; bit <= MAX_BITS; ++bit) {
			int shift = tableBits - bit;
			// The first code of each length follows the previous length's codes, shifted one bit
			// longer.
			code = (code + bl_count[bit - 1]) << 1;

			int curCode = code;
			for (int rangeEntryNum = 0; rangeEntryNum < rangeTable.entries.length; ++rangeEntryNum) {
				RangeEntry rangeEntry = rangeTable.entries[rangeEntryNum];

				if (rangeEntry.codeLength == bit) {
					int extraBits = rangeEntry.extraBits;
					// A code of length bit owns all 2^shift cells whose top bits equal it.
					int beg = curCode << shift;
					int end = (curCode + 1) << shift;
					byte flags = 0;

					// A code longer than the table width (negative shift) or too many codes of one
					// length ends up here.
					if (shift < 0 || beg < 0 || end > entries)
						throw new DecodeException("ran off the end of the entries table! (" + end
								+ " >= " + entries + ")");

					if (rangeTable.hasEndMarker
							&& rangeEntryNum == rangeTable.entries.length - 1)
						flags |= FLAG_FINAL;
					if (rangeEntryNum == rangeTable.entries.length
							- (rangeTable.hasEndMarker ? 3 : 2))
						flags |= FLAG_NEGATE;

					if (rangeEntry.codeLength + extraBits > MAX_CODE_BITS) {
						for (int cellNum = beg; cellNum < end; ++cellNum) {
							cells[cellNum].value = rangeEntry.base;
							cells[cellNum].length = (byte) rangeEntry.codeLength;
							cells[cellNum].extraBits = (byte) extraBits;
							cells[cellNum].flags = flags;
						}
					} else {
						// extra bits fit in the table index, so the final value is stored directly
						for (int cellNum = beg; cellNum < end; ++cellNum) {
							// For example, with tableBits 4, code 01 and 2 extra bits fill cells
							// 4..7, and cell 6 (0110) yields 2, so value is base+2 with length 4.
							long curExtraBits = (cellNum >> (shift - extraBits));
							long mask = ((1 << extraBits) - 1);
							curExtraBits &= mask;

							if ((flags & FLAG_NEGATE) != 0)
								cells[cellNum].value = (int) (rangeEntry.base - curExtraBits);
							else
								cells[cellNum].value = (int) (rangeEntry.base + curExtraBits);
							cells[cellNum].length = (byte) (rangeEntry.codeLength + extraBits);
							cells[cellNum].extraBits = 0;
							cells[cellNum].flags = flags;
						}
					}

					curCode++;
				}
			}
		}
	}

	public int decode(BitReader r, boolean[] final_bit)
	{
		int bitCount = r.bitCount;
		long _word, word = r.bitBuffer;

		HuffmanTable table = this;
		Cell cell;

		byte flags;
		while (true) {
			// word holds the next stream bits left-aligned, so its top codeBits bits form the
			// index.
			cell = table.cells[(int) (word >> (32 - table.codeBits))];
			flags = cell.flags;

			int h = cell.length;

			_word = r.word;
			bitCount += h;
			// consumed a full word: load the next one from the source
			if (bitCount >= 32) {
				word = _word;
				r.bytePos += 4;
				_word = r.source.readInt(r.bytePos + 4);
				bitCount -= 32;
				r.word = _word;
				h = bitCount;
			}
			if (h != 0)
				word = ((word << h) & 0xFFFFFFFFL) | (_word >> (32 - bitCount));

			if ((flags & FLAG_SUBTABLE) != 0)
				table = cell.subtable;
			else
				break;
		}

		int value = cell.value;
		int extraBits = cell.extraBits;

		if (extraBits > 0) {
			// The extra bits come from the top of the shifted window and are subtracted for the
			// negate entry, added otherwise.
			int e = (int) (word >> (32 - extraBits));
			if ((flags & FLAG_NEGATE) != 0)
				value -= e;
			else
				value += e;

			bitCount += extraBits;
			if (bitCount >= 32) {
				word = _word;
				r.bytePos += 4;
				_word = r.source.readInt(r.bytePos + 4);
				bitCount -= 32;
				r.word = _word;
				extraBits = bitCount;
			}
			if (extraBits != 0)
				word = ((word << extraBits) & 0xFFFFFFFFL)
						| (_word >> (32 - bitCount));
		}

		r.bitBuffer = word;
		r.bitCount = bitCount;

		// Reports whether the end-marker entry was decoded.
		if (final_bit != null)
			final_bit[0] = (flags & FLAG_FINAL) != 0;

		return value;
	}
}
