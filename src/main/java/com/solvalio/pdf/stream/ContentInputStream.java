package com.solvalio.pdf.stream;

import java.io.BufferedInputStream;
import java.io.InputStream;

/**
 * The buffered content stream data a content parser reads.
 */
public class ContentInputStream extends BufferedInputStream {
	public ContentInputStream(InputStream in) {
		super(in);
	}
}
