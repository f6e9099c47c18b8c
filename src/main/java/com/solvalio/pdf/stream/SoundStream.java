/*
 * Builds a PDF sound stream from Java Sound audio. The dictionary gets Type, sample rate R,
 * channels C, bits per sample B and encoding E, and the samples, converted to big-endian, are
 * Flate-compressed into the stream data.
 */
package com.solvalio.pdf.stream;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PDFCompositeObject;
import com.solvalio.pdf.objects.PDFDictionary;
import com.solvalio.pdf.objects.PDFName;
import com.solvalio.pdf.objects.PDFNumber;
import com.solvalio.pdf.objects.PdfInteger;
import com.solvalio.pdf.objects.PDFContainer;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.objects.StreamSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.DeflaterOutputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

public class SoundStream extends PdfStream{

	/**
	 * copy passes this stream itself as the dictionary, along with the same data source.
	 */
	private SoundStream(PDFDictionary dict, StreamSource source){
		super(dict, source);
	}

	public SoundStream(AudioInputStream in) throws PDFException{
		super();

		AudioFormat format = in.getFormat();

		put("Type", new PDFName("Sound"));

		put("R", new PDFNumber(format.getSampleRate()));
		put("C", new PdfInteger(format.getChannels()));
		put("B", new PdfInteger(format.getSampleSizeInBits()));
		put("E", new PDFName(getEncodingName(format)));

		// samples are stored big-endian
		if (!format.isBigEndian())
			in = AudioSystem.getAudioInputStream(new AudioFormat(format.getEncoding(), format.getSampleRate(),
							format.getSampleSizeInBits(), format.getChannels(), format.getFrameSize(), format.getFrameRate(),
							true), in);
		
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DeflaterOutputStream deflater = new DeflaterOutputStream(baos);

			// The buffer holds one frame, so only whole frames are written, and the loop ends at
			// the first read shorter than a frame. For 16-bit stereo that is 4 bytes.
			byte buf[] = new byte[format.getFrameSize()];

			int read = in.read(buf);
			while (read == buf.length) {
				deflater.write(buf);
				read = in.read(buf);
			}
			// finish writes the deflater's remaining compressed output into baos; read before it,
			// the data would be truncated.
			deflater.finish();

			setRawData(baos.toByteArray());

			// DeflaterOutputStream produces zlib data, which is what FlateDecode declares.
			put("Filter", new PDFName("FlateDecode"));
		} catch (IOException e) {
			throw new PDFException("Error reading from input stream.");
		}
	}

	/**
	 * Maps the four supported Java Sound encodings to PDF E names; any other encoding throws.
	 */
	public static String getEncodingName(AudioFormat format) throws PDFException {
		if (format.getEncoding().equals(AudioFormat.Encoding.ALAW)) {
			return "ALaw";
		} else if (format.getEncoding().equals(AudioFormat.Encoding.ULAW)) {
			return "muLaw";
		} else if (format.getEncoding().equals(AudioFormat.Encoding.PCM_SIGNED)) {
			return "Signed";
		} else if (format.getEncoding().equals(AudioFormat.Encoding.PCM_UNSIGNED)) {
			return "Raw";
		} else {
			throw new PDFException("Unsupported audio format: " + format.getEncoding());
		}
	}

	public PDFContainer copy() {
		SoundStream copy = new SoundStream(this, source);
		// The copy starts with no parent.
		copy.setParent((PDFCompositeObject) null);
		return copy;
	}
}
