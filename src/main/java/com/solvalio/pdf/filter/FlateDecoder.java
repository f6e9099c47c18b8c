/*
 * Provides Flate decoding either as a stream or over a whole array. In both cases predictor
 * decoding follows inflation only when the dictionary's Predictor value exceeds 1.
 */
package com.solvalio.pdf.filter;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PDFDictionary;
import com.solvalio.pdf.stream.ObjectUtils;
import com.solvalio.pdf.stream.StreamUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

public class FlateDecoder {

	public static InputStream createStream(InputStream in, PDFDictionary dict) throws PDFException {
		
		ChunkedInputStream fin = new FlateInputStream(in);
		
		if (dict != null && ObjectUtils.toIntOrDefault(dict.getObject("Predictor"), -1) > 1) {
			fin = new PredictorInputStream(fin, dict);
		}
		
		return fin;
	}

	public static byte[] inflate(byte[] data, PDFDictionary dict) throws PDFException {
		
		// Arrays of zero or one byte are returned as given, without inflating.
		if (data.length <= 1) {
			return data;
		}
		
		try {
			Inflater inflater = new Inflater();
			inflater.setInput(data);
			data = StreamUtils.inflate(inflater, Math.max(512, data.length));
			inflater.end();
		} catch (Throwable t) {
			InflaterInputStream stream = new InflaterInputStream(new ByteArrayInputStream(data));
			data = StreamUtils.readFully(stream, Math.max(512, data.length));
		}
		
		if (dict != null && ObjectUtils.toIntOrDefault(dict.getObject("Predictor"), -1) > 1) {
			data = new PredictorDecoder().predict(data, dict);
		}

		return data;
	}
}
