package com.solvalio.pdf;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.SwingConstants;

/**
 * How a signature field looks once signed: an optional image, and text on two sides (the left
 * side defaults to the signer's name, the right to "Digitally signed by", the chosen parts of the
 * signer's certificate subject, and the date). The field is split into a first and a second half
 * (left and right when it is wider than tall, else top and bottom). The image position is a
 * SwingConstants value: LEFT or LEADING puts the image on the first half, RIGHT or TRAILING on the
 * second, anything else on the whole field. A text orientation of RIGHT or TRAILING swaps the two
 * texts.
 */
public class SignatureAppearance {
	private String imageFile;
	/**
	 * CENTER is neither LEFT/LEADING nor RIGHT/TRAILING, so by default the image covers the whole
	 * field.
	 */
	private int imagePosition = SwingConstants.CENTER;
	/**
	 * 1 is fully opaque and 0 invisible. The setter stores any value without clamping it to that
	 * range.
	 */
	private float imageTransparency = 1f;
	/**
	 * Null keeps the default text for this side. The same holds for textRight.
	 */
	private String textLeft;
	private String textRight;
	/**
	 * LEFT leaves the two texts in place. Only RIGHT or TRAILING swaps them.
	 */
	private int textOrientation = SwingConstants.LEFT;
	/**
	 * Every part starts visible. Each flag only hides its own part of the text.
	 */
	private boolean visibleName = true;
	private boolean visibleDigitallySigned = true;
	private boolean visibleDate = true;
	private boolean visibleCommonName = true;
	private boolean visibleOrgUnit = true;
	private boolean visibleOrgName = true;
	private boolean visibleLocal = true;
	private boolean visibleState = true;
	private boolean visibleCountry = true;
	private boolean visibleEmail = true;

	/**
	 * @return the image read from the image file, or null if none is set
	 * @throws IOException if the file can't be read as an image
	 */
	public BufferedImage getImage() throws IOException {
		if (imageFile == null) {
			return null;
		}
		// The file is read again on every call, and nothing is cached. ImageIO.read returns null
		// rather than throwing when no installed reader recognizes the format.
		BufferedImage image = ImageIO.read(new File(imageFile));
		// A set but unreadable file is reported as an error, so it is never treated as having no
		// image.
		if (image == null) {
			throw new IOException("Not an image file: " + imageFile); //$NON-NLS-1$
		}
		return image;
	}

	/**
	 * @param imageFile path of an image drawn in the field, or null for none
	 */
	public void setImageFile(String imageFile) {
		this.imageFile = imageFile;
	}

	public int getImagePosition() {
		return imagePosition;
	}

	public void setImagePosition(int imagePosition) {
		this.imagePosition = imagePosition;
	}

	/**
	 * @return the image's opacity, from 0 (invisible) to 1 (opaque)
	 */
	public float getImageTransparency() {
		return imageTransparency;
	}

	public void setImageTransparency(float imageTransparency) {
		this.imageTransparency = imageTransparency;
	}

	/**
	 * @return text that replaces the signer's name, or null
	 */
	public String getTextLeft() {
		return textLeft;
	}

	public void setTextLeft(String textLeft) {
		this.textLeft = textLeft;
	}

	/**
	 * @return text that replaces the signature details, or null
	 */
	public String getTextRight() {
		return textRight;
	}

	public void setTextRight(String textRight) {
		this.textRight = textRight;
	}

	public int getTextOrientation() {
		return textOrientation;
	}

	public void setTextOrientation(int textOrientation) {
		this.textOrientation = textOrientation;
	}

	public boolean isVisibleName() {
		return visibleName;
	}

	public void setVisibleName(boolean visible) {
		visibleName = visible;
	}

	public boolean isVisibleDigitallySigned() {
		return visibleDigitallySigned;
	}

	public void setVisibleDigitallySigned(boolean visible) {
		visibleDigitallySigned = visible;
	}

	public boolean isVisibleDate() {
		return visibleDate;
	}

	public void setVisibleDate(boolean visible) {
		visibleDate = visible;
	}

	public boolean isVisibleCommonName() {
		return visibleCommonName;
	}

	public void setVisibleCommonName(boolean visible) {
		visibleCommonName = visible;
	}

	public boolean isVisibleOrgUnit() {
		return visibleOrgUnit;
	}

	public void setVisibleOrgUnit(boolean visible) {
		visibleOrgUnit = visible;
	}

	public boolean isVisibleOrgName() {
		return visibleOrgName;
	}

	public void setVisibleOrgName(boolean visible) {
		visibleOrgName = visible;
	}

	public boolean isVisibleLocal() {
		return visibleLocal;
	}

	public void setVisibleLocal(boolean visible) {
		visibleLocal = visible;
	}

	public boolean isVisibleState() {
		return visibleState;
	}

	public void setVisibleState(boolean visible) {
		visibleState = visible;
	}

	public boolean isVisibleCountry() {
		return visibleCountry;
	}

	public void setVisibleCountry(boolean visible) {
		visibleCountry = visible;
	}

	public boolean isVisibleEmail() {
		return visibleEmail;
	}

	public void setVisibleEmail(boolean visible) {
		visibleEmail = visible;
	}
}
