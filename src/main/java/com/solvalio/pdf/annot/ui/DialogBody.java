package com.solvalio.pdf.annot.ui;

import com.solvalio.logging.Log;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.Timer;

/**
 * The body of the sound dialog: plays the samples and shows how far playing has got.
 */
public class DialogBody {
	private final byte[] data;

	private final AudioFormat format;

	private JPanel panel;

	private JProgressBar progress;

	private Clip clip;

	private Timer timer;

	public DialogBody(byte[] data, AudioFormat format) {
		this.data = data;
		this.format = format;
	}

	public JPanel getPanel() {
		if (panel == null) {
			panel = new JPanel(new BorderLayout(0, 5));
			panel.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 10));
			panel.add(new JLabel(format == null ? "" : format.toString()), BorderLayout.NORTH);
			progress = new JProgressBar(0, 1000);
			panel.add(progress, BorderLayout.CENTER);
		}
		return panel;
	}

	/**
	 * @return true while the sound plays
	 */
	public boolean isActive() {
		return clip != null && clip.isActive();
	}

	/**
	 * Starts playing from the beginning; a sound the system can't play is logged and left silent.
	 */
	public void start() {
		// Stopping first frees any earlier clip and timer, so a restart never leaves two lines
		// open.
		stop();
		if (data == null || format == null)
			return;
		try {
			clip = AudioSystem.getClip();
			// The length is cut to a whole number of frames. For example, 1001 bytes with 4-byte
			// frames plays 1000 bytes. Math.max keeps a frame size of 0 or -1 from being used as
			// the divisor.
			clip.open(format, data, 0, data.length - data.length % Math.max(1, format.getFrameSize()));
			clip.start();
		} catch (Exception e) {
			Log.error(e);
			clip = null;
			return;
		}
		// Builds the progress bar before the timer writes to it.
		getPanel();
		timer = new Timer(100, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (clip == null || clip.getMicrosecondLength() <= 0)
					return;
				// Progress is in thousandths, which matches the bar's range of 0 to 1000.
				progress.setValue((int) (1000 * clip.getMicrosecondPosition() / clip.getMicrosecondLength()));
				// The timer stops itself once playing ends, after one last update.
				if (!clip.isActive())
					timer.stop();
			}
		});
		timer.start();
	}

	/**
	 * Stops playing and frees the audio line.
	 */
	public void stop() {
		if (timer != null)
			timer.stop();
		if (clip != null) {
			clip.stop();
			clip.close();
			clip = null;
		}
	}
}
