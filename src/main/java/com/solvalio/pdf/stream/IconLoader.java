package com.solvalio.pdf.stream;

import com.solvalio.logging.Log;

import java.awt.Cursor;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.net.URL;

import javax.swing.ImageIcon;

/**
 * Loads the viewer's icons and cursors from the class path, from
 * /com/solvalio/icons/SIZE/NAME (or /com/solvalio/icons/NAME without a size).
 * A missing icon gives an empty 16x16 icon.
 */
public class IconLoader {
	private static final String ROOT = "/com/solvalio/icons/"; //$NON-NLS-1$

	private static URL find(String name, String size) {
		return IconLoader.class.getResource(size == null ? ROOT + name : ROOT + size + "/" + name); //$NON-NLS-1$
	}

	/**
	 * @param size
	 *            The size folder, such as "16x16" or "24x24", or null
	 */
	public static ImageIcon loadIcon(String name, String size) {
		URL url = find(name, size);
		if (url == null) {
			Log.warn("Icon not found: " + name); //$NON-NLS-1$
			return new ImageIcon(new java.awt.image.BufferedImage(16, 16, java.awt.image.BufferedImage.TYPE_INT_ARGB));
		}
		return new ImageIcon(url);
	}

	public static ImageIcon load(String name, String size) {
		return loadIcon(name, size);
	}

	/**
	 * Makes a cursor from an icon; the system default cursor when the icon
	 * can't be used.
	 */
	public static Cursor createCursor(String name, Point hotSpot, String size) {
		try {
			Image image = loadIcon(name, size).getImage();
			return Toolkit.getDefaultToolkit().createCustomCursor(image, hotSpot, name);
		} catch (Exception e) {
			return Cursor.getDefaultCursor();
		}
	}

	public static Cursor loadCursor(String name, Point hotSpot, String size) {
		return createCursor(name, hotSpot, size);
	}
}
