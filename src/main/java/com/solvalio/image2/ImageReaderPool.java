/*
 * Hands out JPEG ImageIO readers and takes them back: acquire pops a returned reader or asks
 * ImageIO for a new one, and release resets a reader and pushes it onto one shared stack; both
 * lock the class, so threads can share the stack.
 */
package com.solvalio.image2;

import java.util.Iterator;
import java.util.Stack;

import javax.imageio.IIOException;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;

/**
 * Keeps JPEG image readers for reuse.
 */
public class ImageReaderPool {
	private static final Stack<ImageReader> readers = new Stack<ImageReader>();

	public static synchronized ImageReader acquire() throws IIOException {
		if (!readers.isEmpty())
			return readers.pop();
		Iterator<ImageReader> it = ImageIO.getImageReadersByFormatName("jpeg");
		if (!it.hasNext())
			throw new IIOException("No JPEG reader available");
		return it.next();
	}

	public static synchronized void release(ImageReader reader) {
		// Reset clears the reader's input and settings, so the next acquire gets a reader with
		// nothing left over.
		reader.reset();
		readers.push(reader);
	}
}
