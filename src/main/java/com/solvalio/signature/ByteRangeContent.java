package com.solvalio.signature;

import com.solvalio.pdf.parser.RangeInputStream;
import com.solvalio.pdf.source.PDFContent;

import java.io.IOException;
import java.io.SequenceInputStream;

/**
 * The bytes a signature covers: the whole file except the /Contents value, from its '&lt;' up to
 * and including its '&gt;'.
 */
public class ByteRangeContent extends SequenceInputStream {
	/**
	 * @param content the saved file
	 * @param contentsStart offset of the '&lt;' that opens the /Contents value
	 * @param contentsEnd offset of the first byte after its '&gt;'
	 */
	public ByteRangeContent(PDFContent content, long contentsStart, long contentsEnd) throws IOException {
		// Each part ends at its last byte: the one before '<', and the file's last byte. For
		// example, start 100, end 200 and length 300 cover bytes 0-99 and 200-299.
		super(new RangeInputStream(content, 0, contentsStart - 1), new RangeInputStream(content, contentsEnd, content.length() - 1));
	}
}
