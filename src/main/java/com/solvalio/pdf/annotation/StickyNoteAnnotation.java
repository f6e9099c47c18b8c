package com.solvalio.pdf.annotation;

import com.solvalio.pdf.annotations.StickyNote;
import com.solvalio.page.NamedDestinations;
import com.solvalio.pdf.graphics.resources.FontContext;
import com.solvalio.viewer.actions.AnnotationModel;
import com.solvalio.xml.PropertyNode;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annotation.component.AnnotationIcon;
import com.solvalio.pdf.annotation.component.NoteComponent;
import com.solvalio.pdf.objects.PDFBoolean;
import com.solvalio.pdf.objects.PDFDictionary;
import com.solvalio.pdf.objects.PDFName;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.stream.ObjectUtils;
import com.solvalio.pdf.stream.ErrorMessages.Messages;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Vector;

import javax.swing.JComponent;

/**
 * Sticky note (Text) annotation, displayed as an icon. The default color is
 * yellow.
 */

public class StickyNoteAnnotation extends Annotation3 implements StickyNote {

	private String iconName = "Note"; //$NON-NLS-1$
	private AnnotationIcon icon;
	private boolean open;
	private String stateModel;
	private String state;

	private static final Vector supportedFlags = new Vector();

	static {
		supportedFlags.add(AnnotationFlag.NO_ZOOM);
		supportedFlags.add(AnnotationFlag.NO_ROTATE);
	}

	@Override
	public void initialize() {
		
	}

	/**
	 * Construct a Note annotation.
	 */
	public StickyNoteAnnotation(double zoom, com.solvalio.pdf.graphics.resources.FontCache fontCache) {
		super(zoom, fontCache);

		// Set default color to yellow.
		setColor(Color.yellow);

		// Set zoom and rotate settings.
		setNoZoom(true);
		setNoRotate(true);

		icon = AnnotationIcon.NOTE;
		// Bounds become the icon size plus 2 points, keeping the current origin.
		fitToBounds(bounds);
	}

	/**
	 * Construct a Note annotation with the given contents, open state and
	 * icon name.
	 */
	public StickyNoteAnnotation(String content, boolean open, String name, com.solvalio.pdf.graphics.resources.FontCache fontCache) {
		super(0, fontCache);

		// Set annotation content
		setContents(content);

		// Set open/close state of the annotation.
		setOpen(open);

		// Set icon name.
		setIconName(name);

		// Set the color of the annotation.
		// We use yellow as the default color.
		this.setColor(Color.yellow);

		// Set zoom and rotate settings.
		setNoZoom(true);
		setNoRotate(true);

		// The icon is always the note icon, whatever icon name is set.
		icon = AnnotationIcon.NOTE;

		fitToBounds(bounds);

	}

	@Override
	public Annotation2 copyAnnotation() {
		StickyNoteAnnotation copy = new StickyNoteAnnotation(null, false, "Note", pdfDocument); //$NON-NLS-1$
		copyTo(copy);
		return copy;
	}

	@Override
	public Annotation2 duplicate() {
		StickyNoteAnnotation duplicate = (StickyNoteAnnotation) super.duplicate();

		// Copies the note fields onto the duplicate, then sizes it from a copy of these bounds so
		// the two annotations do not share one rectangle.
		duplicate.setContents(contents);
		duplicate.setIconName(iconName);
		duplicate.setOpen(open);
		duplicate.setState(state);
		duplicate.setStateModel(stateModel);
		duplicate.setIconName(iconName);

		duplicate.fitToBounds((Rectangle2D) bounds.clone());

		return duplicate;
	}

	@Override
	public void copyTo(Annotation2 annot) {
		super.copyTo(annot);

		StickyNoteAnnotation note = (StickyNoteAnnotation) annot;
		note.setOpen(isOpen());
		note.setIconName(getIconName());
		if (note.dictionary != null) {
			note.setState(state);
			note.setStateModel(stateModel);
		} else {
			note.state = state;
			note.stateModel = stateModel;
		}
	}

	/**
	 * Get the name of the annotation. This typically matches the subtype field
	 * of the annotation.
	 */
	public String getTypeName() {
		return "Text"; //$NON-NLS-1$
	}

	/**
	 * Get the name of the icon used to display the annotation.
	 */
	public String getIconName() {
		return iconName;
	}

	/**
	 * Return true if the pop-up associated with this annotation is displayed
	 * open.
	 */
	public boolean isOpen() {
		return open;
	}

	/**
	 * Set the open/close state of the pop-up associated with the note.
	 */
	public void setOpen(boolean isOpen) {
		open = isOpen;
		// The field is always updated; the dictionary only when it exists.
		if (dictionary != null)
			dictionary.set("Open", new PDFBoolean(open)); //$NON-NLS-1$
	}

	@Override
	public JComponent createComponent(Point2D p, AnnotationModel annotationModel) {
		return new NoteComponent(this, p, annotationModel);
	}

	@Override
	public void fitToBounds(Rectangle2D newBounds) {
		// Width and height come from the icon, so the requested size is ignored and only the
		// origin is kept.
		super.setBounds(newBounds.getMinX(), newBounds.getMinY(), icon.getWidth() + 2, icon.getHeight() + 2);
	}

	@Override
	public void paint(Graphics g) {
		if (getAppearance() != null) {
			drawAppearance((Graphics2D) g);
		} else {
			((Graphics2D) g).setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, getOpacity()));
			icon.paint(g, 0, 0, color, Color.black, false);
		}
	}

	@Override
	public boolean isResizable() {
		return false;
	}

	@Override
	protected void loadFromDictionary(PDFDictionary dict, FontContext g, NamedDestinations pdfPage,
			double skewAngle) throws PDFException {

		// Save the text associate with the annotation
		PdfObject contentsObj = null;
		String content = null;

		if ((contentsObj = dict.get("Contents")) != null) //$NON-NLS-1$
			content = contentsObj.getName();
		// Sets the field directly rather than calling setContents, so the loaded dictionary is not
		// written back.
		this.contents = content;

		// Get the associate note's open/close state
		open = ObjectUtils.getBoolean(dict.get("Open"), false); //$NON-NLS-1$

		// The Note annotation has an icon. Fetch that icon name.
		PdfObject icon = null;

		if ((icon = dict.get("Name")) != null) //$NON-NLS-1$
			iconName = icon.getName();
		else
			iconName = "Note"; //$NON-NLS-1$

		PdfObject stateModelObj = dict.get("StateModel"); //$NON-NLS-1$
		if (stateModelObj != null)
			stateModel = stateModelObj.getName();

		PdfObject stateObj = dict.get("State"); //$NON-NLS-1$
		if (stateObj != null)
			state = stateObj.getName();

		// Uses the icon field; the local variable above hides it.
		if (getAppearance() == null)
			super.setBounds(bounds.getX(), bounds.getY(), this.icon.getWidth() + 2, this.icon.getHeight() + 2);
	}

	public void setIconName(String name) {
		iconName = name;
		if (dictionary != null) {
			if (iconName != null)
				dictionary.set("Name", new PDFName(iconName)); //$NON-NLS-1$
			else
				dictionary.remove("Name"); //$NON-NLS-1$
		}
	}

	protected PropertyNode createXmlElement() throws PDFException {
		return new PropertyNode("text"); //$NON-NLS-1$
	}

	public String getState() {
		return state;
	}

	public String getStateModel() {
		return stateModel;
	}

	public void setState(String stateName) {
		// Unlike the other setters, this one does not check for a dictionary first.
		if (stateName != null)
			dictionary.set("State", new PDFString(stateName)); //$NON-NLS-1$
		else
			dictionary.remove("State"); //$NON-NLS-1$

		state = stateName;
	}

	public void setStateModel(String stateModelName) {
		if (stateModelName != null)
			dictionary.set("StateModel", new PDFString(stateModelName)); //$NON-NLS-1$
		else
			dictionary.remove("StateModel"); //$NON-NLS-1$

		stateModel = stateModelName;
	}

	protected static void setSubtype(PropertyNode p, PDFDictionary dict) {
		dict.set("Subtype", new PDFName("Text")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public boolean hasStateModel() {
		// Returns false when the state model is null or empty.
		if (ObjectUtils.isEmpty(stateModel)) {
			return false;
		} else
			return true;
	}

	@Override
	public String getDisplayName() {
		return Messages.getString("StickyNote"); //$NON-NLS-1$
	}

	@Override
	public void setContents(String contents) {
		this.contents = contents;
		if (dictionary != null) {
			if (contents != null) {
				dictionary.set("Contents", new PDFString(contents)); //$NON-NLS-1$
			} else {
				dictionary.remove("Contents"); //$NON-NLS-1$
			}
		}
	}

	/**
	 * Return a list of flags supported by this annotation type.
	 */
	@Override
	public Vector getSupportedFlags() {
		return supportedFlags;
	}

	/**
	 * Nothing to rebuild: paint draws the note icon.
	 */
	public void updateAppearance() {
	}
}
