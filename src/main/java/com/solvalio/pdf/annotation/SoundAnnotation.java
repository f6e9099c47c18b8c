/*
 * Holds a sound annotation's samples and AudioFormat, and keeps the annotation dictionary's Sound
 * stream in step with them. Samples come from a byte array, from a whole AudioInputStream, or from
 * a PDF Sound stream in loadFromDictionary. writeToDictionary builds the stream from an XFDF sound
 * element instead. setSound writes R, C, B and E plus the raw bytes as a referenced stream, and
 * encodingName and toEncoding map between Java Sound encodings and the PDF names in both
 * directions. The viewer component opens a playback dialog on a double click when samples exist,
 * and paint draws a speaker when there is no stored appearance.
 */
package com.solvalio.pdf.annotation;

import com.solvalio.logging.Log;
import com.solvalio.page.NamedDestinations;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annot.ui.CommentTool;
import com.solvalio.pdf.annot.ui.DialogController;
import com.solvalio.pdf.annotations.Sound;
import com.solvalio.pdf.graphics.resources.FontCache;
import com.solvalio.pdf.graphics.resources.FontContext;
import com.solvalio.pdf.objects.PDFDictionary;
import com.solvalio.pdf.objects.PDFName;
import com.solvalio.pdf.objects.PDFNumber;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.stream.ErrorMessages;
import com.solvalio.pdf.stream.ObjectUtils;
import com.solvalio.viewer.actions.AnnotationModel;
import com.solvalio.xml.PropertyNode;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * A sound annotation: an icon on the page that plays its sound (a Sound stream of raw samples).
 */
public class SoundAnnotation extends Annotation3 implements Sound {
	/**
	 * Edge length of the default icon; the array constructor sizes new annotations to it, and
	 * paint caps the speaker drawing at it.
	 */
	private static final int ICON_SIZE = 20;

	/**
	 * Sample bytes exactly as held; null until a sound is set or loaded.
	 */
	private byte[] soundData;

	private AudioFormat soundFormat;

	/**
	 * Written as Name whenever setSound writes the stream, and replaced by Name on load.
	 */
	private String iconName = "Speaker";

	public SoundAnnotation(double pageHeight, FontCache fontCache) {
		super(pageHeight, fontCache);
	}

	/**
	 * Creates a sound annotation playing the samples in the format.
	 */
	public SoundAnnotation(AudioFormat format, byte[] data, FontCache fontCache) {
		super(0, fontCache);
		// setSound stores the fields even when no dictionary exists yet; in that case no stream is
		// written.
		setSound(format, data);
		// New annotations start at the origin with the default icon size.
		setBounds(0, 0, ICON_SIZE, ICON_SIZE);
	}

	/**
	 * Creates a sound annotation from all the samples of the stream.
	 */
	public SoundAnnotation(AudioInputStream stream, FontCache fontCache) throws IOException {
		// The whole stream is read into memory before the other constructor runs.
		this(stream.getFormat(), readAll(stream), fontCache);
	}

	private static byte[] readAll(AudioInputStream stream) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		// Reads in chunks until read returns 0 or -1; the buffer size only limits each chunk.
		while ((n = stream.read(buf)) > 0)
			out.write(buf, 0, n);
		return out.toByteArray();
	}

	public String getTypeName() {
		return "Sound";
	}

	public String getDisplayName() {
		return ErrorMessages.Messages.getString("Sound");
	}

	/**
	 * The icon's component plays the sound in a dialog on a double click.
	 */
	public JComponent createComponent(Point2D point, AnnotationModel model) {
		return new CommentTool(this, point, model) {
			public void mouseClicked(MouseEvent e) {
				super.mouseClicked(e);
				// A single click only goes to CommentTool, and a double click with no samples does
				// nothing more.
				if (e.getClickCount() == 2 && getSoundData() != null)
					new DialogController(SwingUtilities.getWindowAncestor(this), SoundAnnotation.this,
							getDisplayName()).showDialog();
			}
		};
	}

	public byte[] getSoundData() {
		return soundData;
	}

	public AudioFormat getSoundFormat() {
		return soundFormat;
	}

	/**
	 * Sets the samples and writes them as the Sound stream: rate, channels, bits and encoding
	 * (Raw for unsigned, Signed, muLaw or ALaw).
	 */
	public void setSound(AudioFormat format, byte[] data) {
		soundFormat = format;
		soundData = data;
		// The fields are always stored, but the dictionary is only touched when it and both
		// arguments exist, so a null format or data leaves any existing Sound entry in place.
		if (dictionary == null || format == null || data == null)
			return;
		PdfStream sound = new PdfStream();
		sound.set("Type", new PDFName("Sound"));
		// R, C and B come straight from the AudioFormat; 44100 Hz, 2 channels, 16-bit signed PCM
		// gives R 44100, C 2, B 16 and E Signed.
		sound.set("R", new PDFNumber(format.getSampleRate()));
		sound.set("C", new PDFNumber(format.getChannels()));
		sound.set("B", new PDFNumber(format.getSampleSizeInBits()));
		sound.set("E", new PDFName(encodingName(format.getEncoding())));
		sound.setRawData(data);
		try {
			// A failed reference is logged, and the Name entry is still written after it.
			dictionary.putReference("Sound", sound);
		} catch (PDFException e) {
			Log.error(e);
		}
		dictionary.set("Name", new PDFName(iconName));
	}

	/**
	 * PCM_UNSIGNED and any encoding not listed fall back to Raw.
	 */
	private static String encodingName(AudioFormat.Encoding e) {
		if (AudioFormat.Encoding.PCM_SIGNED.equals(e))
			return "Signed";
		if (AudioFormat.Encoding.ULAW.equals(e))
			return "muLaw";
		if (AudioFormat.Encoding.ALAW.equals(e))
			return "ALaw";
		return "Raw";
	}

	private static AudioFormat.Encoding toEncoding(String name) {
		if ("Signed".equals(name))
			return AudioFormat.Encoding.PCM_SIGNED;
		if ("muLaw".equals(name))
			return AudioFormat.Encoding.ULAW;
		if ("ALaw".equals(name))
			return AudioFormat.Encoding.ALAW;
		// Raw and any unknown name map to unsigned PCM, mirroring encodingName.
		return AudioFormat.Encoding.PCM_UNSIGNED;
	}

	/**
	 * Reads the icon name and the Sound stream; C defaults to 1 channel, B to 8 bits, E to Raw.
	 */
	protected void loadFromDictionary(PDFDictionary annotDict, FontContext resources, NamedDestinations context,
			double pageHeight) throws PDFException {
		if (annotDict.getValue("Contents") instanceof PDFString)
			contents = ((PDFString) annotDict.getValue("Contents")).getText();
		if (annotDict.getValue("Name") instanceof PDFName)
			iconName = annotDict.getValue("Name").getName();
		PdfObject s = annotDict.getValue("Sound");
		if (s instanceof PdfStream) {
			PdfStream sound = (PdfStream) s;
			float rate = ObjectUtils.toFloat(sound.getValue("R"));
			// Missing C and B take the defaults, while R goes straight through
			// ObjectUtils.toFloat.
			int channels = sound.getValue("C") == null ? 1 : ObjectUtils.toInt(sound.getValue("C"));
			int bits = sound.getValue("B") == null ? 8 : ObjectUtils.toInt(sound.getValue("B"));
			String enc = sound.getValue("E") == null ? "Raw" : sound.getValue("E").getName();
			// Frame size is bytes per sample, at least 1, times the channels, and the frame rate
			// equals the sample rate. For example, 16-bit stereo gives 4-byte frames, and 4-bit
			// mono still gives 1 byte. Samples are read as big-endian.
			soundFormat = new AudioFormat(toEncoding(enc), rate, bits, channels, Math.max(1, bits / 8) * channels,
					rate, true);
			// The decoded bytes are kept, so the stream's filters are undone here, unlike
			// setSound, which stores its bytes as raw data.
			soundData = sound.getDecodedBytes();
		}
	}

	/**
	 * Draws the stored appearance, or a small speaker.
	 */
	public void paint(Graphics g) {
		if (getAppearance() != null) {
			drawAppearance((Graphics2D) g);
			return;
		}
		Graphics2D g2 = (Graphics2D) g;
		g2.setColor(getColor());
		// The speaker is drawn from the graphics origin in a box no larger than the icon size, so
		// larger bounds still give a 20 by 20 drawing.
		double w = Math.min(bounds.width, ICON_SIZE), h = Math.min(bounds.height, ICON_SIZE);
		GeneralPath p = new GeneralPath();
		// Six points outline a narrow box on the left that widens into a cone whose right edge
		// spans 10% to 90% of the height.
		p.moveTo((float) (w * 0.1), (float) (h * 0.35));
		p.lineTo((float) (w * 0.3), (float) (h * 0.35));
		p.lineTo((float) (w * 0.55), (float) (h * 0.1));
		p.lineTo((float) (w * 0.55), (float) (h * 0.9));
		p.lineTo((float) (w * 0.3), (float) (h * 0.65));
		p.lineTo((float) (w * 0.1), (float) (h * 0.65));
		p.closePath();
		g2.fill(p);
		// Two arcs from -60 to 60 degrees right of the cone stand for sound waves; the second is
		// wider and taller.
		g2.drawArc((int) (w * 0.45), (int) (h * 0.3), (int) (w * 0.3), (int) (h * 0.4), -60, 120);
		g2.drawArc((int) (w * 0.45), (int) (h * 0.15), (int) (w * 0.45), (int) (h * 0.7), -60, 120);
	}

	public void updateAppearance() {
	}

	/**
	 * XFDF sound element: rate, channels, bits and encoding attributes, the samples as hex data.
	 */
	protected PropertyNode createXmlElement() throws PDFException {
		PropertyNode node = new PropertyNode("sound");
		if (soundFormat != null) {
			// The rate is truncated to a whole number for the attribute.
			node.setAttribute("rate", String.valueOf((int) soundFormat.getSampleRate()));
			node.setAttribute("channels", String.valueOf(soundFormat.getChannels()));
			node.setAttribute("bits", String.valueOf(soundFormat.getSampleSizeInBits()));
			node.setAttribute("encoding", encodingName(soundFormat.getEncoding()));
		}
		node.setAttribute("icon", iconName);
		// Samples are written as hex text with their byte count, and there is no data child when
		// there are none.
		if (soundData != null) {
			PropertyNode data = new PropertyNode("data");
			data.setAttribute("mode", "raw");
			data.setAttribute("encoding", "hex");
			data.setAttribute("length", soundData.length);
			data.setText(ObjectUtils.toHexString(soundData));
			node.addChild(data);
		}
		return node;
	}

	/**
	 * Reverses createXmlElement.
	 */
	protected static void writeToDictionary(PropertyNode node, PDFDictionary annotDict) throws PDFException {
		annotDict.set("Subtype", new PDFName("Sound"));
		if (node.getAttribute("icon") != null)
			annotDict.set("Name", new PDFName(node.getAttribute("icon")));
		// A Sound stream is always created and referenced, even without a data child; missing
		// attributes are simply left out of it.
		PdfStream sound = new PdfStream();
		sound.set("Type", new PDFName("Sound"));
		if (node.getAttribute("rate") != null)
			sound.set("R", new PDFNumber(ObjectUtils.toDouble(node.getAttribute("rate"))));
		if (node.getAttribute("channels") != null)
			sound.set("C", new PDFNumber(ObjectUtils.toInt(node.getAttribute("channels"))));
		if (node.getAttribute("bits") != null)
			sound.set("B", new PDFNumber(ObjectUtils.toInt(node.getAttribute("bits"))));
		if (node.getAttribute("encoding") != null)
			sound.set("E", new PDFName(node.getAttribute("encoding")));
		PropertyNode data = node.getChild("data");
		if (data != null)
			AnnotationUtils.writeStreamContent(data, sound);
		annotDict.putReference("Sound", sound);
	}
}
