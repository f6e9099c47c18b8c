/*
 * Buffers output to another stream and counts every byte passed in, so getCount includes bytes
 * still in the buffer; writeString encodes with the platform default charset.
 */
package com.solvalio.pdf.stream;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class CountingOutputStream extends BufferedOutputStream
{
	protected long	count	= 0;

	public CountingOutputStream(OutputStream out)
	{
		super(out);
	}

	public long getCount()
	{
		return count;
	}

	public void write(byte[] b, int off, int len) throws IOException
	{
		count += len;
		super.write(b, off, len);
	}

	public void write(int b) throws IOException
	{
		count++;
		super.write(b);
	}

	public void writeString(String s) throws IOException
	{
		byte[] bytes = s.getBytes();
		write(bytes, 0, bytes.length);
	}
}
