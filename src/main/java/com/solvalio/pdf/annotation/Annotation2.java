package com.solvalio.pdf.annotation;

import com.solvalio.page.DocumentView;
import com.solvalio.page.NamedDestinations;
import com.solvalio.pdf.graphics.resources.FontContext;
import com.solvalio.pdf.graphics.resources.PageResources;
import com.solvalio.logging.Log;
import com.solvalio.viewer.actions.AnnotationItem;
import com.solvalio.viewer.actions.AnnotationModel;
import com.solvalio.viewer.actions.TriggerActions;
import com.solvalio.page.FormXObject;
import com.solvalio.model.page.OptionalContent;
import com.solvalio.pdf.Layer;
import com.solvalio.pdf.LayerListener;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.PDFPermissionException;
import com.solvalio.pdf.annot.AnnotationSite;
import com.solvalio.pdf.annot.ui.ActionUtils;
import com.solvalio.pdf.annot.ui.StateHolder;
import com.solvalio.pdf.graphics.resources.FontCache;
import com.solvalio.pdf.graphics.resources.LayerManager;
import com.solvalio.pdf.objects.DirectObject;
import com.solvalio.pdf.objects.PDFDictionary;
import com.solvalio.pdf.objects.PDFName;
import com.solvalio.pdf.objects.PDFNumber;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfInteger;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.content.GraphicsRenderer;
import com.solvalio.pdf.content.ops.ConcatMatrixOp;
import com.solvalio.pdf.content.ops.FormOp;
import com.solvalio.pdf.content.ops.RestoreStateOp;
import com.solvalio.pdf.content.ops.SaveStateOperator;
import com.solvalio.pdf.document.DocumentSignature;
import com.solvalio.pdf.stream.JavaVersions;
import com.solvalio.pdf.stream.ObjectUtils;
import com.solvalio.pdf.stream.OptionalContentGroup;
import com.solvalio.pdf.stream.PdfConverter;
import com.solvalio.xml.PropertyNode;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

import javax.swing.JComponent;

public abstract class Annotation2 implements AnnotationSite, LayerListener, AnnotationProperties {	
	
	/**
	 * Set to true when an action with unsupported content is present.
	 */
	protected boolean hasUnsupportedActions = false;	
	
	/**
	 * Default border width.
	 */
	public static final double ZERO_VALUE = 0.0D;
	
	/**
	 * bounding rectangle which ignores PDF coordinate system and assumes y=0 is
	 * the top
	 */
	protected Rectangle2D.Double bounds = new Rectangle2D.Double();
	
	/**
	 * Actions stored in the A entry of this annotation.
	 */
	protected ChangeTrackingList actions;

	/**
	 * Additional actions stored in the AA entry of this annotation.
	 */
	protected TriggerActions additionalActions;
	
	/**
	 * border width for underlying paint routines
	 */
	protected double borderWidth = ZERO_VALUE;

	/**
	 * border style for underlying paint routines
	 */
	protected char borderStyle = 'S';

	/**
	 * Annotation flags (F entry).
	 */
	private int flags = 0;

	protected float opacity = 1.0f;
	
	/**
	 * color for underlying paint routines
	 */
	protected Color color = Color.black;
	
	/**
	 * associated form component
	 */
	protected JComponent component;
	
	private String name;
	
	private PopupAnnotation popup = null;

	private String title;

	private Date modificationDate;

	private String subject;	
		
	protected StateHolder appearance;
	
	private String appearanceState;
	
	protected boolean dirty = true;
		
	/**
	 * The PDF dictionary representation of this annotation. This dictionary is
	 * used to copy information to this annotation and to extract information out
	 * of the annotation.
	 */
	protected PDFDictionary dictionary;
	
	/**
	 * Layer settings for this annotation if any
	 */
	protected OptionalContent optionalContent;
	
	/**
	 * The annotation to which this annotation responds if any.
	 */
	protected Annotation2 replyTo;
	
	/**
	 * The group of annotation if any.
	 */
	private HashMap groups;
	
	/**
	 * List of the subsequent reply annotations for this annotation.
	 */
	protected Vector children;
	
	private boolean hasReplyTo;
	
	private boolean groupReply;
	
	private boolean printable = true;

	protected FontCache pdfDocument;
	
	protected String actionName;
	
	protected double pageHeight;
	
	private static final Vector emptyList = new Vector();

	/**
	 * Creates an annotation for a page of the given height.
	 */
	public Annotation2(double pageHeight, FontCache pdfDocument) {
		// The dictionary must exist before the setters below run, since each of them writes its
		// PDF entry only when dictionary is non-null.
		this.pdfDocument = pdfDocument;
		this.pageHeight = pageHeight;

		dictionary = new PDFDictionary();
		dictionary.setValue("Type", new PDFName("Annot"));
		
		// getSubtype() is abstract, so this calls into the subclass while the subclass fields are
		// still unset; overrides must not depend on their own state.
		setSubtype(getSubtype());
		// Flags start at 4, the "printable" bit tested by isPrintable(), so a new annotation
		// prints but is not hidden, read-only or locked.
		setFlags(4);
		setName(ObjectUtils.formatUid(ObjectUtils.createUid()));
		setTitle(JavaVersions.getDefaultAuthor());
		setSubject(getTypeName());
		
		// Milliseconds are cleared to match setDate(), so the in-memory date equals what the M
		// entry can hold and survives a round trip.
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.MILLISECOND, 0);
		setDate(cal.getTime());
	}

	/**
	 * Returns name of the annotation, e.g. Polygon, Line, Text, Freetext, etc.
	 * @return
	 */
	public abstract String getTypeName();

	/**
	 * @return the parent annotation, null by default
	 */
	public Annotation2 getParentAnnotation() {
		return null;
	}

	/**
	 * @return a copy of this annotation
	 */
	/**
	 * @return a copy of this annotation (see copy)
	 */
	public Annotation2 duplicate() {
		return copy();
	}

	public Annotation2 copy() {
	    // Types not listed here, such as popups, text markup, redact and file attachments, are not
	    // copied and give null.
	    Annotation2 copy = null;
		if (this instanceof SquareAnnotation) {
			copy = new SquareAnnotation(pageHeight, pdfDocument);
		} else if (this instanceof CircleAnnotation) {
			copy = new CircleAnnotation(pageHeight, pdfDocument);
		} else if (this instanceof LockableAnnotation) {
			// PolyLine copies are built with a null intent.
			copy = new LockableAnnotation(pageHeight, null, pdfDocument);
		} else if (this instanceof InkAnnotation) {
			copy = new InkAnnotation(pageHeight, pdfDocument);
		} else if (this instanceof PolygonDimension) {
			copy = new PolygonDimension(pageHeight, null, pdfDocument);
		} else if (this instanceof LineAnnotation) {
			copy = new LineAnnotation(getContents(), ((LineAnnotation) this).getStartX(), ((LineAnnotation) this).getStartY(),
					((LineAnnotation) this).getEndX(), ((LineAnnotation) this).getEndY(), ((LineAnnotation) this).getIntent(),
					getPageHeight(), pdfDocument);
		} else if (this instanceof PolygonCloudAnnotation) {
			copy = new PolygonCloudAnnotation(pageHeight, pdfDocument);
		} else if (this instanceof FreeTextAnnotation) {
			// FreeText copies are built from the original's dictionary, so their entries come from
			// the source annotation.
			copy = FreeTextAnnotation.create(pageHeight, dictionary, pdfDocument);
		} else if (this instanceof StickyNoteAnnotation) {
			copy = new StickyNoteAnnotation(pageHeight, pdfDocument);
		} else if (this instanceof SoundAnnotation) {
			copy = new SoundAnnotation(pageHeight, pdfDocument);
		} else if (this instanceof StampAnnotation) {
			copy = new StampAnnotation(pageHeight, pdfDocument);
		} else if (this instanceof LinkAnnot) {
			copy = new LinkAnnot(pageHeight, pdfDocument);
		} else if (this instanceof CaretAnnotation) {
			copy = new CaretAnnotation(pageHeight, ((CaretAnnotation) this).getText(), ((CaretAnnotation) this).caretSize,
					pdfDocument);
		}

		if (null == copy)
			return copy;
		copyPropertiesTo(copy);

		return copy;
	}
	
	/**
	 * Subclasses needing to copy more properties can override this method.
	 * 
	 * @param copy copy of this annotation
	 */
	protected void copyPropertiesTo(Annotation2 copy) {
		// setActions wraps the list in a new tracking list, but the action items themselves, the
		// trigger actions and the appearance holder are shared with the original.
		copy.setActions(actions);
		copy.setBorderStyle(borderStyle);
		copy.setBorderWidth(borderWidth);
		copy.setColor(color);
		copy.setFlags(flags);
		// The copy shares the same OptionalContent object and registers itself as a listener, so
		// layer changes reach both annotations.
		copy.optionalContent = optionalContent;
		if (optionalContent != null) {
			copy.optionalContent.addListener(copy);
		}
		// the copy gets a new unique name
		copy.setName(ObjectUtils.formatUid(ObjectUtils.createUid()));
		copy.setOpacity(opacity);
		// Bounds are cloned because setBounds only copies the frame values into the copy's own
		// rectangle.
		if (bounds != null)
			copy.setBounds((Rectangle2D) bounds.clone());
		else
			copy.setBounds(bounds);

		copy.setSubject(subject);
		copy.setTriggerActions(additionalActions);
		
		// The copy is dated now, not with the original's modification date.
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.MILLISECOND, 0);
		copy.setDate(cal.getTime());
		
		copy.setAppearance(appearance);

	}
	
	/**
	 * Used to copy information from this annotation to the given copy in cases
	 * where reconstructing a new dictionary isn't possible without losing some
	 * fields.
	 * 
	 * @param copy the copy to which you want to copy information
	 */
	protected void copyTo(Annotation2 copy) {
		// copyTo carries over only title, border width, opacity and color; the rest must come from
		// the copy's own dictionary.
		copy.setTitle(getTitle());
		copy.setBorderWidth(getBorderWidth());
		copy.setOpacity(getOpacity());
		copy.setColor(getColor());
	}
	
	/**
	 * A component used to adjust the annotation size and location visually.
	 * 
	 * @param point the location selected
	 * @param model the model the component works on
	 * @return component used to adjust this annotation
	 */
	public abstract JComponent createComponent(Point2D point, AnnotationModel model);

	public abstract void paint(Graphics g);
	
	@Override
	public final void draw(Graphics gfx, boolean transform) {
		draw(gfx);
	}

	/**
	 * draws the annotation to the graphics as an overlay component. This method
	 * differs from paint in that it checks Layer and flags to determine whether
	 * the annotation should be displayed.
	 * 
	 * @param gfx Graphics to draw the annotation
	 */
	public final void draw(Graphics gfx) {
		// Hidden or NoView annotations and those on an invisible layer are not painted on screen.
		if (shouldDraw())
			paint(gfx);
	}
	
	public boolean shouldDraw() {
		// Visibility needs both the hidden and noview bits clear, and then the layer must be
		// visible too.
		boolean shouldDraw = !isHidden() && !isNoView();
		if (shouldDraw && optionalContent != null) {
			shouldDraw &= optionalContent.isVisible();
		}
		return shouldDraw;
	}
	
	/**
	 * Printing uses the printable flag in place of NoView, so a NoView annotation can still print.
	 */
	public final void drawForPrint(Graphics gfx) {
		boolean shouldDraw = !isHidden() && isPrintable();
		if (shouldDraw && optionalContent != null) {
			shouldDraw &= optionalContent.isVisible();
		}
		
		if (shouldDraw) {
			paint(gfx);
		}
	}
	
	/**
	 * Updates the appearance of this annotation.
	 */
	public abstract void updateAppearance();

	/**
	 * @return subtype of the dictionary; the type name unless a subclass differs.
	 */
	public String getSubtype() {
		return getTypeName();
	}
	
	/**
	 * @param type new subtype of the dictionary.
	 */
	public void setSubtype(String type) {
		if (dictionary != null) {
			dictionary.setValue("Subtype", new PDFName(type));
		}
	}

	public double getBorderWidth() {
		return borderWidth;
	}

	public void setBorderWidth(double width) {
		borderWidth = width;
		invalidate();
	}

	public char getBorderStyle() {
		return borderStyle;
	}

	public void setBorderStyle(char style) {
		borderStyle = style;
		invalidate();
	}
	
	public List getActions() {
		return actions;
	}

	public void setActions(List actions) {
		if (actions == null) {
			this.actions = null;
		} else {
			this.actions = new ChangeTrackingList(actions, true);
		}
	}

	public void applyActions(PDFDictionary catalog) throws PDFException {
		// store actions in the dictionary
		if (actions != null && actions.size() > 0) {
			if (actions.isModified()) {
				PDFDictionary prev = null;
				for (int i = 0; i < actions.size(); i++) {
					// Each action becomes its own dictionary, chained through Next: the first goes
					// under A and each later one under the previous action's Next.
					PDFDictionary sdf = ActionUtils.toDictionary((AnnotationItem) actions.get(i), catalog);
					if (prev == null) {
						dictionary.setReference("A", sdf);
					} else {
						prev.setReference("Next", sdf);
					}
					prev = sdf;
				}
			}
			// The modified mark is cleared even when nothing was written, so the next call writes
			// nothing unless the list changes again.
			actions.setModified(false);
		} else if (dictionary.getRawValue("A") != null) {
			dictionary.removeValue("A");
		}

		// store additional actions in the dictionary
		if (additionalActions != null && !additionalActions.isEmpty()) {
			if (additionalActions.isModified()) {
				// An existing AA dictionary is reused so keys not handled below survive.
				PDFDictionary aa = (PDFDictionary) dictionary.getValue("AA");
				if (aa == null) {
					aa = new PDFDictionary();
					dictionary.setValue("AA", aa);
				}
				// The enter, exit, down, up and focus triggers each follow the same rule: a
				// non-empty list replaces the key with a Next chain, and an empty list removes it.
				if (additionalActions.getEnterActions() != null && additionalActions.getEnterActions().size() > 0) {
					PDFDictionary prev = null;
					for (int i = 0; i < additionalActions.getEnterActions().size(); i++) {
						PDFDictionary sdf = ActionUtils.toDictionary((AnnotationItem) additionalActions.getEnterActions().get(i), catalog);
						if (prev == null) {
							aa.setReference(TriggerActions.ENTER, sdf);
						} else {
							prev.setReference("Next", sdf);
						}
						prev = sdf;
					}
				} else if (aa.getRawValue(TriggerActions.ENTER) != null) {
					aa.removeValue(TriggerActions.ENTER);
				}

				if (additionalActions.getExitActions() != null && additionalActions.getExitActions().size() > 0) {
					PDFDictionary prev = null;
					for (int i = 0; i < additionalActions.getExitActions().size(); i++) {
						PDFDictionary sdf = ActionUtils.toDictionary((AnnotationItem) additionalActions.getExitActions().get(i), catalog);
						if (prev == null) {
							aa.setReference(TriggerActions.EXIT, sdf);
						} else {
							prev.setReference("Next", sdf);
						}
						prev = sdf;
					}
				} else if (aa.getRawValue(TriggerActions.EXIT) != null) {
					aa.removeValue(TriggerActions.EXIT);
				}

				if (additionalActions.getDownActions() != null && additionalActions.getDownActions().size() > 0) {
					PDFDictionary prev = null;
					for (int i = 0; i < additionalActions.getDownActions().size(); i++) {
						PDFDictionary sdf = ActionUtils.toDictionary((AnnotationItem) additionalActions.getDownActions().get(i), catalog);
						if (prev == null) {
							aa.setReference(TriggerActions.DOWN, sdf);
						} else {
							prev.setReference("Next", sdf);
						}
						prev = sdf;
					}
				} else if (aa.getRawValue(TriggerActions.DOWN) != null) {
					aa.removeValue(TriggerActions.DOWN);
				}

				if (additionalActions.getUpActions() != null && additionalActions.getUpActions().size() > 0) {
					PDFDictionary prev = null;
					for (int i = 0; i < additionalActions.getUpActions().size(); i++) {
						PDFDictionary sdf = ActionUtils.toDictionary((AnnotationItem) additionalActions.getUpActions().get(i), catalog);
						if (prev == null) {
							aa.setReference(TriggerActions.UP, sdf);
						} else {
							prev.setReference("Next", sdf);
						}
						prev = sdf;
					}
				} else if (aa.getRawValue(TriggerActions.UP) != null) {
					aa.removeValue(TriggerActions.UP);
				}

				if (additionalActions.getFocusActions() != null && additionalActions.getFocusActions().size() > 0) {
					PDFDictionary prev = null;
					for (int i = 0; i < additionalActions.getFocusActions().size(); i++) {
						PDFDictionary sdf = ActionUtils.toDictionary((AnnotationItem) additionalActions.getFocusActions().get(i), catalog);
						if (prev == null) {
							aa.setReference(TriggerActions.FOCUS, sdf);
						} else {
							prev.setReference("Next", sdf);
						}
						prev = sdf;
					}
				} else if (aa.getRawValue(TriggerActions.FOCUS) != null) {
					aa.removeValue(TriggerActions.FOCUS);
				}

				additionalActions.setModified(false);
			}
		} else if (dictionary.getRawValue("AA") != null && canClearAdditionalActions()) {
			dictionary.removeValue("AA");
		}
	}

	/**
	 * @return true if an existing AA entry may be removed when there are no additional actions.
	 */
	protected boolean canClearAdditionalActions() {
		return true;
	}
	
	/**
	 * Sets the visibility of the Swing component associated with this
	 * annotation.
	 * 
	 * @param visible true, if the component is visible.
	 */
	public void setComponentVisible(boolean visible) {
		if (getComponent() != null) {
			getComponent().setVisible(visible);
		}
	}

	/**
	 * Sets all the flags for this annotation and updates the F entry.
	 * 
	 * @param flags Annotation flags.
	 */
	public void setFlags(int flags) {
		// Every flag setter ends here so the F entry always matches the field.
		this.flags = flags;

		if (dictionary != null) {
			dictionary.setValue("F", new PdfInteger(getFlags()));
		}
	}

	/**
	 * Get the annotation flags assigned to this annotation.
	 * 
	 * @return int representing the annotation flags.
	 */
	public int getFlags() {
		return flags;
	}

	/**
	 * @return annotation has "invisible" annotation flag set .
	 */
	public boolean isInvisible() {
		// Flag bits: 1 invisible, 2 hidden, 4 print, 8 nozoom, 0x10 norotate, 0x20 noview, 0x40
		// readonly, 0x80 locked.
		if ((flags & 1) != 0) {
			return true;
		}

		return false;
	}

	/**
	 * Sets or clears the "invisible" annotation flag.
	 * 
	 * @param invisible
	 */
	public void setInvisible(boolean invisible) {
		if (invisible) {
			flags |= 1;
		} else {
			flags &= ~1;
		}

		setFlags(flags);
	}

	/**
	 * @return annotation has "hidden" annotation flag set .
	 */
	public boolean isHidden() {
		if ((flags & 2) != 0) {
			return true;
		}

		return false;
	}

	/**
	 * Reads the subclass specific entries of the annotation dictionary.
	 */
	protected abstract void loadFromDictionary(PDFDictionary annotDict, FontContext resources,
			NamedDestinations context, double pageHeight) throws PDFException;

	/**
	 * Indicates whether to hide the annotation on the screen and prevent print.
	 * 
	 * @param hidden
	 */
	public void setHidden(boolean hidden) {
		if (hidden) {
			flags |= 2;
		} else {
			flags &= ~2;
		}

		setFlags(flags);
		// Hidden and NoView changes update the Swing component at once; other flags only change
		// the stored value.
		updateVisibility(true);
	}

	/**
	 * @return annotation has "printable" annotation flag set .
	 */
	public boolean isPrintable() {
		if ((flags & 4) != 0) {
			return true;
		}

		return false;
	}

	/**
	 * Indicate whether to print the annotation when the page is printed.
	 * 
	 * @param printable
	 */
	public void setPrintable(boolean printable) {
		if (printable) {
			flags |= 4;
		} else {
			flags &= ~4;
		}

		setFlags(flags);
	}

	/**
	 * @return annotation has "nozoom" annotation flag set .
	 */
	public boolean isNoZoom() {
		if ((flags & 8) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * @param noZoom
	 */
	public void setNoZoom(boolean noZoom) {
		if (noZoom) {
			flags |= 8;
		} else {
			flags &= ~8;
		}

		setFlags(flags);
	}

	/**
	 * @return annotation has "norotate" annotation flag set .
	 */
	public boolean isNoRotate() {
		if ((flags & 0x10) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * @param noRotate
	 */
	public void setNoRotate(boolean noRotate) {
		if (noRotate) {
			flags |= 0x10;
		} else {
			flags &= ~0x10;
		}

		setFlags(flags);
	}

	/**
	 * @return annotation has "noview" annotation flag set .
	 */
	public boolean isNoView() {
		if ((flags & 0x20) != 0) {
			return true;
		}

		return false;
	}

	/**
	 * Indicates whether this annotation should only be printed.
	 * 
	 * @param noView
	 */
	public void setNoView(boolean noView) {
		if (noView) {
			flags |= 0x20;
		} else {
			flags &= ~0x20;
		}

		setFlags(flags);
		updateVisibility(true);
	}

	/**
	 * @return annotation has "readonly" annotation flag set .
	 */
	public boolean isReadOnly() {
		if ((flags & 0x40) != 0) {
			return true;
		}

		return false;
	}
	
	/**
	 * Indicates whether to allow changes to this annotation.
	 * 
	 * @param readOnly
	 */
	public void setReadOnly(boolean readOnly) {
		if (readOnly) {
			flags |= 0x40;
		} else {
			flags &= ~0x40;
		}

		setFlags(flags);
	}

	/**
	 * @return annotation has "locked" annotation flag set .
	 */
	public boolean isLocked() {
		if ((flags & 0x80) != 0) {
			return true;
		}

		return false;
	}

	/**
	 * Indicates whether this annotation can be selected, moved or deleted but
	 * properties can't be changed.
	 * 
	 * @param locked
	 */
	public void setLocked(boolean locked) {
		if (locked) {
			flags |= 0x80;
		} else {
			flags &= ~0x80;
		}
		
		setFlags(flags);
	}

	/**
	 * @return annotation color .
	 */
	public Color getColor() {
		return color;
	}

	/**
	 * Changes the color of this annotation.
	 * 
	 * @param color
	 */
	public void setColor(Color color) {
		this.color = color;
		// Any change to color, opacity or border clears the cached appearance, so it is rebuilt on
		// the next paint.
		invalidate();
		
		if (dictionary != null) {
			if (color != null) {
				// A null color removes C and does not write an empty array.
				dictionary.setValue("C", AnnotationUtils.colorComponents(color));
			} else {
				dictionary.removeValue("C");
			}
		}
	}

	/**
	 * Paints the appearance stream in the annotation's bounds.
	 */
	protected void drawAppearance(Graphics2D g2d) {
		paintAppearance(g2d);
	}

	void paintAppearance(Graphics2D g2d) {
		FormXObject shape = getAppearanceShape();

		if (shape != null) {
			// The transform is saved and restored around painting so the form's own matrix does
			// not leak into later drawing.
			AffineTransform oldXform = g2d.getTransform();
			shape.paintInRect(new GraphicsRenderer(g2d), bounds);
			g2d.setTransform(oldXform);
		}
	}
	

	public StateHolder getAppearance() {
		return appearance;
	}

	public void setAppearance(StateHolder appearance) {
		this.appearance = appearance;
	}
	
	/**
	 * Invalidate existing appearance such as the appearance is recreated.
	 */
	public void invalidate() {
		// Dropping the appearance and setting dirty marks it for rebuilding.
		appearance = null;
		dirty = true;
	}

	/**
	 * @return String name of the appearance state e.g. "On", "Off".
	 */
	public String getAppearanceState() {
		return appearanceState;
	}

	public void setAppearanceState(String state) {
		appearanceState = state;
		if (dictionary != null) {
			// A null state is still passed to PDFName and is not removed from the dictionary.
			dictionary.setValue("AS", new PDFName(state));
		}
	}
	
	public JComponent getComponent() {
		return component;
	}

	public void setComponent(JComponent component) {
		this.component = component;
	}

	public TriggerActions getTriggerActions() {
		return additionalActions;
	}

	public void setTriggerActions(TriggerActions actions) {
		additionalActions = actions;
	}

	public Rectangle2D getBounds() {
		return bounds;
	}
	
	/**
	 * @return the bounds, as the widget code names them
	 */
	public Rectangle2D getRectangle() {
		return getBounds();
	}

	public void setBounds(Rectangle2D bounds) {
		// The frame values are copied into the existing rectangle; the caller's object is not
		// kept.
		this.bounds.setFrame(bounds);
		
		if (dictionary != null) {
			try {
				Rectangle2D rect = PdfConverter.toFlippedRectangle(
						(PdfArray) dictionary.getValue("Rect"), pageHeight);
				if (rect != null) {
					// Rect differs from the annotation bounds so update Rect.
					if (!this.bounds.equals(rect)) {
						PdfArray rectArray = (PdfArray) dictionary.getValue("Rect");
						// The appearance is invalidated only when the width or height differs from
						// Rect; a pure move keeps it. E.g. Rect 10,20,110,70 with width 100 and
						// height 50 keeps it.
						if (rectArray.getResolved(0).getDouble()
								+ this.bounds.width != rectArray.getResolved(2)
								.getDouble()
								|| rectArray.getResolved(3).getDouble()
										- this.bounds.height != rectArray
										.getResolved(1).getDouble())
							invalidate();

						// Rect is rewritten whenever the flipped bounds differ, even if only the
						// position changed.
						dictionary.setValue("Rect", PdfConverter.flippedRectangleToPdfArray(
								this.bounds, pageHeight));
					}
				} else {
					// Annotation has no Rect entry so set it
					dictionary.setValue("Rect", PdfConverter.flippedRectangleToPdfArray(this.bounds,
							pageHeight));
				}
			} catch (PDFException e) {
				if (Log.isDebug()) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Set bounding shape to bounds
	 * 
	 * @param x -
	 *            left side of shape
	 * @param y -
	 *            top side of shape
	 * @param width -
	 *            width of shape
	 * @param height -
	 *            height of shape
	 */
	public void setBounds(double x, double y, double width, double height) {
		// Identical values do nothing, so repeated calls neither rebuild the appearance nor touch
		// Rect.
		if (x != bounds.x || y != bounds.y || width != bounds.width || height != bounds.height) {
			// invalidate appearance if width or height changed
			if (bounds.width != width || bounds.height != height) {
				invalidate();
			}
			
			bounds.setFrame(x, y, width, height);
			
			if (dictionary != null) {
				dictionary.setValue("Rect", PdfConverter.flippedRectangleToPdfArray(bounds, pageHeight));
			}
		}
	}

	public String getContents() {
		return null;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
		if (dictionary != null) {
			dictionary.setValue("NM", new PDFString(name));
		}
	}
	
	public PopupAnnotation getPopup() {
		return popup;
	}

	public void setPopup(PopupAnnotation popup) {
		this.popup = popup;
	}
	
	public float getOpacity() {
		return opacity;
	}

	public void setOpacity(float opacity) {
		this.opacity = opacity;
		invalidate();
		
		if (dictionary != null) {
			dictionary.setValue("CA", new PDFNumber(opacity));
		}
	}

	/**
	 * translate moves only the in-memory bounds; Rect is not updated until setBounds or
	 * setPageHeight writes it.
	 */
	public void translate(double dx, double dy) {
		bounds.x += dx;
		bounds.y += dy;
	}

	public Date getModificationDate() {
		return getDate();
	}

	public Date getDate() {
		return modificationDate;
	}
	
	public String getTitle() {
		return title;
	}
	
	public String getSubject() {
		return subject;
	}


	public void setModificationDate(Date modificationDate) {
		setDate(modificationDate);
	}
	
	/**
	 * Milliseconds are stripped so the stored date matches what the M string can hold, e.g.
	 * 12:00:05.734 becomes 12:00:05.
	 */
	public void setDate(Date date) {
		// a null date removes the "M" entry
		if (date == null) {
			modificationDate = null;
			if (dictionary != null) {
				dictionary.removeValue("M");
			}
		} else {
			
			// strip off milliseconds
			Calendar cal = Calendar.getInstance();
			cal.setTime(date);
			cal.set(Calendar.MILLISECOND, 0);
			modificationDate = cal.getTime();
			
			if (dictionary != null) {
				dictionary.setValue("M", PdfConverter.toPdfDate(modificationDate));
			}
		}
	}

	public void setTitle(String title) {
		this.title = title;
		if (dictionary != null) {
			if (title != null) {
				dictionary.setValue("T", new PDFString(title));
			} else {
				dictionary.removeValue("T");
			}
		}
	}
	
	public void setSubject(String subject) {
		this.subject = subject;
		if (dictionary != null) {
			if (subject != null) {
				dictionary.setValue("Subj", new PDFString(subject));
			} else {
				dictionary.removeValue("Subj");
			}
		}
	}

	void readAnnotation(PDFDictionary annotDict, FontContext resources,
			NamedDestinations context, double pageHeight) throws PDFException {
		// set the name of the annotation
		if (annotDict.lookup("NM") != null) {
			// NM is assigned to the field directly, not through setName(), so the dictionary is
			// not rewritten while it is being read.
			name = annotDict.lookup("NM").getName();
		}

		// read the border width if this annotation has a border array
		if (annotDict.lookup("Border") != null) {
			PdfObject border = annotDict.lookup("Border");

			if (border instanceof PdfArray) {
				PdfArray borderArray = (PdfArray) border;
				// An empty Border array means no border. With one or two entries the first is
				// used; with three or more the third element is the width.
				if (borderArray.size() == 0) {
					borderWidth = 0;
				} else if (borderArray.size() <= 2) {
					borderWidth = ObjectUtils.toInt(borderArray.getResolved(0));
				} else {
					borderWidth = ObjectUtils.toInt(borderArray.getResolved(2));
				}
			}
		}

		// read the alpha transparency value from ca
		PdfObject alpha = annotDict.lookup("CA");
		if (alpha != null && alpha instanceof PDFNumber) {
			float al = ObjectUtils.toFloat(alpha); // 0 is transparent, 1 is opaque

			// CA is clamped to the 0..1 range, so out-of-range values still give a usable alpha,
			// e.g. 1.5 becomes 1 and -0.2 becomes 0.
			if (al > 1) {
				al = 1;
			} else if (al < 0) {
				al = 0;
			}
			opacity = al;
		}

		// read the border width if this annotation has a bs dictionary,
		// it takes precedence over the border array.
		PDFDictionary bs = (PDFDictionary) annotDict.lookup("BS");
		if (bs != null) {
			if (bs.lookup("S") != null) {
				// Only the first character of the style name is kept, matching the char stored in
				// borderStyle, e.g. "D" for "Dashed".
				borderStyle = bs.lookup("S").getName().charAt(0);
			}

			borderWidth = ObjectUtils.toInt(bs.lookup("W"));
		}

		// set the bounding box
		if (this instanceof FormWidget) {
			Rectangle2D rect = PdfConverter.toRectangle((PdfArray) annotDict.getValue("Rect"));
			if (rect != null) {
				bounds.setRect(rect);
			}
		} else {
			Rectangle2D rect = PdfConverter.toFlippedRectangle((PdfArray) annotDict.getValue("Rect"), pageHeight);
			// setRect is called without a null check here, unlike the widget branch.
			bounds.setRect(rect);
		}

		// set the actions
		PDFDictionary aa = (PDFDictionary) annotDict.lookup("A");
		if (aa != null) {
			Vector actionList = new Vector();
			loadActions(aa, actionList, context, pdfDocument.getPdfCaches());
			actions = new ChangeTrackingList(actionList, false);
		}

		// set the additional actions
		PDFDictionary additional = (PDFDictionary) annotDict.lookup("AA");
		if (additional != null) {
			TriggerActions addActions = new TriggerActions();

			Enumeration keys = additional.keys();
			while (keys.hasMoreElements()) {
				String key = (String) keys.nextElement();

				// these triggers are not read here
				if (ObjectUtils.namesEqual(key, TriggerActions.PAGE_OPEN)
						|| ObjectUtils.namesEqual(key, TriggerActions.PAGE_CLOSE)
						|| ObjectUtils.namesEqual(key, TriggerActions.PAGE_VISIBLE)
						|| ObjectUtils.namesEqual(key, TriggerActions.PAGE_INVISIBLE)) {
					continue;
				}

				aa = (PDFDictionary) additional.getValue(key);
				Vector actionList = new Vector();

				if (aa != null) {
					loadActions(aa, actionList, context, pdfDocument.getPdfCaches());
				}
				addActions.put(key, actionList);
			}
			additionalActions = addActions;
			additionalActions.setModified(false);
		}

		// set the color
		Color col = AnnotationUtils.toColor((PdfArray) annotDict.lookup("C"));
		if (col != null) {
			color = col;
		}

		// With no F entry the flags read as 0, which overrides the printable default set by the
		// constructor.
		if (annotDict.getValue("F") != null) {
			flags = ObjectUtils.toInt(annotDict.getValue("F"));
		} else {
			flags = 0;
		}

		// set the last modification date

		modificationDate = null;
		if (annotDict.getValue("M") != null) {
			modificationDate = PdfConverter.parsePdfDate(((PDFString) annotDict.getValue("M")).getName());
		}

		// set the title
		title = null;
		if (annotDict.getValue("T") != null) {
			title = ((PDFString) annotDict.getValue("T")).getName();
		}

		// Set the optional content entry if one exists.
		PdfObject optionalContentDict = annotDict.lookup("OC");
		if (optionalContentDict != null
				&& optionalContentDict instanceof PDFDictionary) {
			optionalContent = new OptionalContent((PDFDictionary) optionalContentDict, pdfDocument.getPdfCaches());
			optionalContent.addListener(this);
		}

		// get the appearance stream
		PDFDictionary ap = (PDFDictionary) annotDict.getValue("AP");
		if (ap != null) {
			// BBoxes are filled in before the appearance is loaded so every N, R and D stream has
			// one; missing ones get the annotation size from bounds, which is why bounds are read
			// earlier.
			addMissingBBoxes(ap);
			appearance = AnnotationUtils.loadAppearance(ap, pdfDocument, resources);
		}

		PdfObject appearanceState = annotDict.getValue("AS");
		if (appearanceState != null) {
			this.appearanceState = appearanceState.getName();
		}
		
		if (annotDict.getValue("IRT") != null) {
			// Only presence of IRT is recorded; replyTo itself stays null until setReplyFlag links
			// the parent object.
			hasReplyTo = true;
			// Without an RT entry the reply is treated as a plain reply, not a group.
			if (annotDict.getValue("RT") != null) {
				groupReply = annotDict.getValue("RT").getName().equals("Group");
			} else {
				groupReply = false;
			}
		}

		if (annotDict.getValue("Subj") != null) {
			subject = annotDict.getValue("Subj").getName();
		}
	}

	/**
	 * Loads the actions from the actions dictionary into the given list.
	 * 
	 * @param actionsDict
	 *            The dictionary of the first action.
	 * @param actionList
	 *            a list where newly created actions are added to
	 * @param context
	 *            The context of the action.
	 * @param layers
	 *            not used, the document's layers are used instead
	 * @throws PDFException
	 */
	protected void loadActions(PDFDictionary actionsDict, Vector actionList,
			NamedDestinations context, LayerManager layers)
			throws PDFException {
		if (ActionUtils
				.loadActions(actionsDict, actionList, context, pdfDocument.getPdfCaches()))
			hasUnsupportedActions = true;
	}

	private void addMissingBBoxes(PDFDictionary ap) throws PDFException {
		PdfObject normal = ap.getValue("N");
		if (normal instanceof PdfStream) {
			if (((PdfStream) normal).getValue("BBox") == null) {
				((PdfStream) normal).setValue("BBox", createBBox());
			}
	
			PdfStream rollover = (PdfStream) ap.getValue("R");
			if (rollover != null) {
				if (rollover.getValue("BBox") == null) {
					rollover.setValue("BBox", createBBox());
				}
			}
	
			PdfStream down = (PdfStream) ap.getValue("D");
			if (down != null) {
				if (down.getValue("BBox") == null) {
					down.setValue("BBox", createBBox());
				}
			}
		} else if (normal instanceof PDFDictionary) {
			PDFDictionary rollover = (PDFDictionary) ap.getValue("R");
			PDFDictionary down = (PDFDictionary) ap.getValue("D");
	
			Enumeration keys = ((PDFDictionary) normal).keys();
			while (keys.hasMoreElements()) {
				String key = (String) keys.nextElement();
	
				PdfObject normalStream = ((PDFDictionary) normal).getValue(key);
				if (normalStream instanceof PdfStream
						&& ((PdfStream) normalStream).getValue("BBox") == null) {
					((PdfStream) normalStream).setValue("BBox", createBBox());
				}
	
				if (rollover != null) {
					PdfObject rolloverStream = rollover.getValue(key);
					if (rolloverStream instanceof PdfStream
							&& ((PdfStream) rolloverStream).getValue("BBox") == null) {
						((PdfStream) rolloverStream).setValue("BBox", createBBox());
					}
				}
	
				if (down != null) {
					PdfObject downStream = down.getValue(key);
					if (downStream instanceof PdfStream
							&& ((PdfStream) downStream).getValue("BBox") == null) {
						((PdfStream) downStream).setValue("BBox", createBBox());
					}
				}
			}
		}
	}

	/**
	 * The box spans (0, 0) to (width, height) of the current bounds, so it is correct only after
	 * bounds are read.
	 */
	private PdfArray createBBox() {
		PdfArray bbox = new PdfArray();
		bbox.add(new PDFNumber(0.0));
		bbox.add(new PDFNumber(0.0));
	
		bbox.add(new PDFNumber(getBounds().getWidth()));
		bbox.add(new PDFNumber(getBounds().getHeight()));
		return bbox;
	}

	/**
	 * This method takes all the annotation properties and makes corresponding
	 * xml elements for them.
	 */
	protected abstract PropertyNode createXmlElement() throws PDFException;

	/**
	 * Popups are skipped unless written as part of their parent, so they are not exported twice.
	 */
	private void writeXmlElement(PropertyNode xmlNode, Integer pageNum, boolean writeReply)
			throws PDFException {

		// popups handled when child written
		if (this instanceof PopupAnnotation && !writeReply) {
			return;
		}

		if (dictionary == null) {
			return;
		}

		PropertyNode elem = createXmlElement();

		if (elem == null) {
			return;
		}

		xmlNode.addChild(elem);

		if (dictionary.getValue("Rotate") != null) {
			elem.setAttribute("rotation", new Double(ObjectUtils.toDouble(dictionary.getValue("Rotate"))));
		}

		if (dictionary.getValue("CA") != null) {
			elem.setAttribute("opacity", new Double(ObjectUtils.toDouble(
					dictionary.getValue("CA"))));
		}

		if (getPopup() != null) {
			getPopup().writeXml(elem, pageNum);
		}

		// add contents entry
		PdfObject rc = dictionary.getValue("RC");
		// Rich text in RC wins over plain Contents; a stream RC is decoded with the platform
		// default charset.
		if (rc != null) { // rich text
			String contents = null;
			if (rc instanceof PDFString) {
				contents = ((PDFString) rc).getText();
			} else if (rc instanceof PdfStream) {
				contents = new String(((PdfStream) rc).getDecodedBytes());
			}

			PropertyNode child = new PropertyNode();
			child.setText(contents);
			PropertyNode richContents = new PropertyNode("contents-richtext");
			richContents.addChild(child);
			elem.addChild(richContents);
		} else if (dictionary.getValue("Contents") != null) {
			AnnotationUtils.addTextElement(elem, "contents", dictionary.getValue("Contents").getName());
		}

		// add the default style property if one exists
		PDFString ds = (PDFString) dictionary.getValue("DS");
		if (ds != null) {
			AnnotationUtils.addTextElement(elem, "defaultstyle", ds.getText());
		}

		// add the default appearance property if one exists
		PDFString da = (PDFString) dictionary.getValue("DA");
		if (da != null) {
			AnnotationUtils.addTextElement(elem, "defaultappearance", da.getText());
		}

		// set the page number of this element
		elem.setAttribute("page", pageNum.toString());

		// add the title property if one exists
		PDFString title = (PDFString) dictionary.getValue("T");
		if (title != null) {
			elem.setAttribute("title", title.getText());
		}

		// add the flags of the annotation
		elem.setAttribute("flags", AnnotationUtils.flagsToString(this));

		// add the last modified property if one exists
		PDFString date = (PDFString) dictionary.getValue("M");
		if (date != null) {
			elem.setAttribute("date", date.getText());
		}

		AnnotationUtils.setColorAttribute(elem, "color", getColor());

		// add the border width, a BS dictionary overrides the border array
		if (dictionary.lookup("Border") != null) {
			PdfArray borderArray = (PdfArray) dictionary.lookup("Border");
			// The Border width is taken from index 2, so a one- or two-entry array would fail
			// here; a BS entry written next overrides it.
			elem.setAttribute("width", AnnotationUtils.DECIMAL_FORMAT.format(ObjectUtils.toFloat(borderArray.getResolved(2))));
		}
		
		PDFDictionary bs = (PDFDictionary) dictionary.getValue("BS");
		if (bs != null) {
			// A BS without W is exported as width 1.
			double bsWidth = 1;

			PdfObject w = bs.getValue("W");
			if (w != null) {
				bsWidth = w.getDouble();
			}

			elem.setAttribute("width", AnnotationUtils.DECIMAL_FORMAT.format(bsWidth));

			if (elem.getAttribute("style") == null) {
				String s = AnnotationUtils.getBorderStyleName(bs);
				elem.setAttribute("style", s);
			}

			PdfArray dashPattern = (PdfArray) bs.getValue("D");
			if (dashPattern != null) {
				String dashString = "";

				// Dash values are joined with commas and no trailing comma, e.g. [3 2] gives
				// "3,2".
				for (int k = 0; k < dashPattern.size(); k++) {
					if (k == dashPattern.size() - 1) {
						dashString = dashString + dashPattern.getResolved(k);
					} else {
						dashString = dashString + dashPattern.getResolved(k) + ",";
					}
				}

				elem.setAttribute("dashes", dashString);
			}
		}

		// for sticky note icon
		if (dictionary.getValue("Name") != null) {
			elem.setAttribute("icon", dictionary.getValue("Name").getName());
		}

		// add the name 
		if (dictionary.getValue("NM") != null) {
			elem.setAttribute("name", dictionary.getValue("NM").getName());
		} else {
			if (name != null) {
				elem.setAttribute("name", name);
			}
		}

		PdfObject it = dictionary.getValue("IT");
		if (null != it) {
			elem.setAttribute("IT", dictionary.getValue("IT").getName());
		}

		// inreplyto is written only when the parent is linked and has an NM; a group reply exports
		// replyType and no state fields.
		if (isInReplyTo() && getReplyTo() != null) {
			Annotation2 parent = getReplyTo();
			if (parent.dictionary.getValue("NM") != null) {
				elem.setAttribute("inreplyto", parent.dictionary.getValue("NM").getName());
				if (isGroupReply()) {
					elem.setAttribute("replyType", "group");
				} else  if (dictionary.getValue("StateModel") != null && dictionary.getValue("State") != null) {
					elem.setAttribute("statemodel", dictionary.getValue("StateModel").getName());
					elem.setAttribute("state", dictionary.getValue("State").getName());
				}
			}
		}

		if (dictionary.getValue("Subj") != null) {
			elem.setAttribute(
					"subject",
					((PDFString) dictionary.getValue("Subj"))
							.getText());
		}

		if (dictionary.getValue("IT") != null) {
			elem.setAttribute(
					"IT",
					((PDFName) dictionary.getValue("IT"))
							.getValue());
		}

		// Rect is required here; its four PDF numbers are written in order x1,y1,x2,y2.
		PdfArray rect = (PdfArray) dictionary.getValue("Rect");
		String x1 = AnnotationUtils.DECIMAL_FORMAT.format(rect.getResolved(0).getDouble());
		String y1 = AnnotationUtils.DECIMAL_FORMAT.format(rect.getResolved(1).getDouble());
		String x2 = AnnotationUtils.DECIMAL_FORMAT.format(rect.getResolved(2).getDouble());
		String y2 = AnnotationUtils.DECIMAL_FORMAT.format(rect.getResolved(3).getDouble());
		elem.setAttribute("rect", ( x1 + "," + y1 + "," + x2 + "," + y2));
	}

	public void writeXml(PropertyNode xmlNode, Integer pageNum) throws PDFException {
		writeXmlElement(xmlNode, pageNum, true);
	}

	/**
	 * This function is used to read the given annotation dictionary and
	 * determine its appropriate subclass. The class is determined from the
	 * Subtype entry of the annotation.
	 * 
	 * @param annotDict
	 *            The pdf annotation dictionary to read.
	 * @param pdfDocument
	 *            The current PDF document.
	 * @param context
	 *            The context used for the actions.
	 * @param height
	 *            The height of the page
	 * @param isPopup
	 *            true if popup annotations may be created
	 * @return the created annotation if it has a known type, null otherwise.
	 * @throws PDFException
	 */
	private static Annotation2 parseAnnotation(PDFDictionary annotDict, FontCache pdfDocument,
			NamedDestinations context, double height, boolean isPopup) throws PDFException {

		PDFName subtype = (PDFName) annotDict.lookup("Subtype");

		Annotation2 annot = null;

		if (subtype == null) {
			annot = createFallbackAnnotation(annotDict, height, subtype, pdfDocument);
		} else if (subtype.is("Link")) {
			annot = new LinkAnnot(height, pdfDocument);
		} else if (subtype.is("Text")) {
			annot = new StickyNoteAnnotation(height, pdfDocument);
		} else if (subtype.is("FreeText")) {
			annot = FreeTextAnnotation.create(height, annotDict, pdfDocument);
		} else if (subtype.is("Sound")) {
			annot = new SoundAnnotation(height, pdfDocument);
		} else if (subtype.is("Line")) {
			String contents = null;
			if (annotDict.getValue("Contents") != null) {
				contents = ((PDFString) annotDict.getValue("Contents")).getText();
			}
			
			PdfArray line = (PdfArray) annotDict.getValue("L");
			if (line != null) {
				double x1 = ObjectUtils.toDouble(line.getResolved(0));
				// PDF y grows upward; subtracting from the page height gives top-down coordinates,
				// e.g. height 792 and y 700 become 92.
				double y1 = height - ObjectUtils.toDouble(line.getResolved(1));
				double x2 = ObjectUtils.toDouble(line.getResolved(2));
				double y2 = height - ObjectUtils.toDouble(line.getResolved(3));
				PdfObject it = annotDict.getValue("IT");
				String type = null;
				if (it != null && it instanceof PDFName) {
					type = ((PDFName) it).toString();
				}
				annot = new LineAnnotation(contents, x1, y1, x2, y2, type, height, pdfDocument);
			} else {
				// A Line without an L array cannot be built, so the whole annotation is skipped
				// rather than created with made-up endpoints.
				return null;
			}
		} else if (subtype.is("Square")) {
			annot = new SquareAnnotation(height, pdfDocument);
		} else if (subtype.is("Circle")) {
			annot = new CircleAnnotation(height, pdfDocument);
		} else if (subtype.is("Ink")) {
			annot = new InkAnnotation(height, pdfDocument);
		} else if (subtype.is("Polygon")) {
			PdfObject it = annotDict.getValue("IT");
			String type = null;
			if (it != null && it instanceof PDFName) {
				type = ((PDFName) it).toString();
			}
			if (type != null && type.equals("PolygonCloud")) {
				annot = new PolygonCloudAnnotation(height, pdfDocument);
			} else {
				annot = new PolygonDimension(height, type, pdfDocument);
			}

		} else if (subtype.is("PolyLine")) {
			PdfObject it = annotDict.getValue("IT");
			String type = null;
			if (it != null && it instanceof PDFName) {
				type = ((PDFName) it).toString();
			}
			annot = new LockableAnnotation(height, type, pdfDocument);
		} else if (subtype.is("Highlight")
				|| subtype.is("Underline")
				|| subtype.is("StrikeOut")
				|| subtype.is("Squiggly")
				|| subtype.is("StrikeOutTextEdit")) {

			PdfObject it = annotDict.getValue("IT");
			String type = null;
			if (it != null && it instanceof PDFName) {
				type = ((PDFName) it).toString();
			}
			annot = new TextMarkupAnnotation(height, type, pdfDocument);
		} else if (subtype.is("Redact")) {
			annot = new RedactAnnotation(height, pdfDocument);
		} else if (subtype.is("FileAttachment")) {
			annot = new FileAttachmentAnnot(height, pdfDocument);
		} else if (subtype.is("Stamp")) {
			annot = new StampAnnotation(height, pdfDocument);
		} else if (subtype.is("Caret")) {
			PdfObject it = annotDict.getValue("IT");
			String type = null;

			if (it != null && it instanceof PDFName) {
				type = ((PDFName) it).toString();
			}
			// The caret size passed here is always 10 for parsed carets.
			annot = new CaretAnnotation(height, type, 10, pdfDocument);
		} else if (subtype.is("Popup")) {
			if (!isPopup) {
				return null;
			}

			annot = new PopupAnnotation(height, pdfDocument);
		} else if (subtype.is("Widget")) {
			// Widgets are never returned by this reader, so form fields are not created as
			// annotations here.
			return null;
		} else {
			annot = createFallbackAnnotation(annotDict, height, subtype, pdfDocument);
		}

		if (annot == null) {
			return null;
		}

		// The entries are read before the parsed dictionary replaces the default one built by the
		// constructor; the setters used by the constructor wrote into that default, which is then
		// dropped.
		annot.readAnnotation(annotDict, (FontContext) null, context, height);

		// save the dictionary
		annot.dictionary = annotDict;

		// create a popup annotation and link it with the this annotation
		if (annotDict.getValue("Popup") != null) {
			PDFDictionary popupDict = (PDFDictionary) annotDict.getValue("Popup");
			if (popupDict != null) {
				annot.setPopup((PopupAnnotation) parseAnnotation(popupDict, pdfDocument, context, height, true));
			}
		}

		// Subclass entries are loaded only after the popup is linked, so loadFromDictionary can
		// rely on getPopup().
		annot.loadFromDictionary(annotDict, null, context, height);
		// A freshly parsed annotation matches its dictionary, so it starts clean even though the
		// constructor and setters above marked it dirty.
		annot.dirty = false;

		return annot;
	}

	/**
	 * An unknown or missing subtype is still shown as a stamp when it has an AP entry, so its
	 * stored appearance can be drawn; without AP it returns null and the annotation is dropped.
	 */
	private static Annotation2 createFallbackAnnotation(PDFDictionary annotDict, double height, PDFName subtype, FontCache pdfDocument) throws PDFException {
		Annotation2 annot = null;
		PDFDictionary ap = (PDFDictionary) annotDict.getValue("AP");
		if (ap != null) {
			annot = new StampAnnotation(height, pdfDocument);
		}

		if (Log.isDebug()) {
			String subtypeName = null;
			if (subtype != null) {
				subtypeName = subtype.getValue();
			}
			System.out.println("Unsupported annotation type: " + subtypeName);
		}
		return annot;
	}

	/**
	 * Reads the contents of the annotation dictionary and creates a subclass of
	 * annotation from the dictionary type.
	 * <p>
	 * 
	 * @param annotDict
	 *            The dictionary for the annotation
	 * @param pdfDocument
	 *            The current PDF document.
	 * @param context
	 *            The context used for the actions.
	 * @param height
	 *            The height of the page
	 * @return An initialized annotation based on the dictionary given
	 * @throws PDFException
	 */
	public static Annotation2 readAnnotation(PDFDictionary annotDict, FontCache pdfDocument,
			NamedDestinations context, double height) throws PDFException {
		return parseAnnotation(annotDict, pdfDocument, context, height, false);
	}
	
	/**
	 * Returns true if this annotation contains data linking this annotation to
	 * another annotation in the reply-to relationship.
	 * 
	 * @return
	 */
	public boolean isInReplyTo() {
		return hasReplyTo;
	}

	public boolean isGroupReply() {
		return groupReply;
	}
	
	public void setGroupReply(boolean groupReply) {
		this.groupReply = groupReply;
	}

	/**
	 * 
	 * @param name grouping name such as "Marked"
	 */
	public void addToGroup(String name, Annotation2 annot) {
		// Each group name maps to a list with no duplicates, created on first use.
		if (groups == null) {
			groups = new HashMap();
		}
		if (!groups.containsKey(name)) {
			groups.put(name, new Vector());
		}
		
		if (!((Vector) groups.get(name)).contains(annot)) {
			((Vector) groups.get(name)).add(annot);
		}
	}

	public void removeFromGroup(String name, Annotation2 annot) {
		if (groups == null || !groups.containsKey(name)) {
			return;
		}
		((Vector) groups.get(name)).remove(annot);
		// An emptied group is removed, so getGroup returns null and not an empty list.
		if (((Vector) groups.get(name)).size() == 0) {
			groups.remove(name);
		}
	}
	
	public void addChild(Annotation2 child) {
		getChildren().add(child);
	}
	
	public Vector getChildren() {
		if (children == null) {
			children = new Vector();
		}
		return children;
	}

	/**
	 * Returns a sorted copy of the map, but the lists inside are the live ones.
	 */
	public TreeMap getGroups() {
		if (groups != null) {
			return new TreeMap(groups);
		}
		return null;
	}
	
	public Vector getGroup(String name) {
		if (groups != null && groups.containsKey(name)) {
			return (Vector) groups.get(name);
		}
		return null;
	}

	public Annotation2 getLastInGroup(String name) {
		if (groups != null && groups.containsKey(name)) {
			Vector vector = (Vector) groups.get(name);
			// An existing group is never empty after removeFromGroup, so the last element exists;
			// with no such group the annotation itself is returned.
			return (Annotation2) vector.get(vector.size() - 1);
		}
		return this;
	}
	
	/**
	 * If null is passed for replyTo, the reply flags will be cleared
	 * otherwise reply to flag is set.
	 * 
	 * @param replyTo
	 * @param existingAnnot An existing annotation or not
	 * @throws PDFException
	 */
	public void setReplyFlag(Annotation2 replyTo, boolean existingAnnot) throws PDFException {
		// A null replyTo clears IRT but leaves RT; clearReplyTo removes both.
		if (replyTo == null) {
			this.replyTo = null;
			hasReplyTo = false;
			if (dictionary != null) {
				dictionary.removeValue("IRT");
			}
		} else {
			this.replyTo = replyTo;
			hasReplyTo = true;
			
			if (dictionary != null) {
				dictionary.setReference("IRT", replyTo.getDictionary());
				
				// set the reply type
				if (existingAnnot) {
					dictionary.setValue("RT", new PDFName("R"));
					groupReply = false;
				} else {
					dictionary.setValue("RT", new PDFName("Group"));
					groupReply = true;
				}
			}
		}
	}
	
	public void clearReplyTo() {
		if (replyTo != null) {
			replyTo = null;
			hasReplyTo = false;
			if (dictionary != null) {
				dictionary.removeValue("IRT");
				dictionary.removeValue("RT");
			}
		}
	}

	public void setPageHeight(double height) {
		if (height != pageHeight) {
			pageHeight = height;
			
			// Rect is recomputed from top-down bounds because flipping depends on the height, e.g.
			// bounds y 100 and height 20 on a 792 page put Rect's lower y at 672.
			dictionary.setValue("Rect", PdfConverter.flippedRectangleToPdfArray(bounds, pageHeight));
		}
	}
	
	/**
	 * Returns null for unhandled element names, so callers must expect no dictionary.
	 */
	public static PDFDictionary createDictionary(PropertyNode xmlNode) throws PDFException {
		PDFDictionary annotDict = new PDFDictionary();
		annotDict.setValue("Type", new PDFName("Annot"));
		
		String type = xmlNode.getName();
		if (ObjectUtils.equalsIgnoreCase(type, "text")) {
			StickyNoteAnnotation.setSubtype(xmlNode, annotDict);
		} else if (ObjectUtils.equalsIgnoreCase(type, "freetext")) {
			FreeTextAnnotation.setDictionaryProperties(xmlNode, annotDict);
		} else if (ObjectUtils.equalsIgnoreCase(type, "sound")) {
			SoundAnnotation.writeToDictionary(xmlNode, annotDict);
		} else if (ObjectUtils.equalsIgnoreCase(type, "fileattachment")) {
			FileAttachmentAnnot.writeToDictionary(xmlNode, annotDict);
		} else if (ObjectUtils.equalsIgnoreCase(type, "line")) {
			LineAnnotation.writeToDictionary(xmlNode, annotDict);
		} else if (ObjectUtils.equalsIgnoreCase(type, "square")) {
			SquareAnnotation.writeToDictionary(xmlNode, annotDict);
		} else if (ObjectUtils.equalsIgnoreCase(type, "circle")) {
			CircleAnnotation.writeToDictionary(xmlNode, annotDict);
		} else if (ObjectUtils.equalsIgnoreCase(type, "ink")) {
			InkAnnotation.writeToDictionary(xmlNode, annotDict);
		} else if (ObjectUtils.equalsIgnoreCase(type, "stamp")) {
			StampAnnotation.writeToDictionary(xmlNode, annotDict);
		} else if (ObjectUtils.equalsIgnoreCase(type, "highlight") 
				|| ObjectUtils.equalsIgnoreCase(type, "underline") 
				|| ObjectUtils.equalsIgnoreCase(type, "squiggly") 
				|| ObjectUtils.equalsIgnoreCase(type, "strikeout")) {
			TextMarkupAnnotation.writeToDictionary(xmlNode, annotDict);
		} else if (ObjectUtils.equalsIgnoreCase(type, "polygon")) {
			PolygonDimension.writeToDictionary(xmlNode, annotDict);
		} else if (ObjectUtils.equalsIgnoreCase(type, "polyline")) {
			LockableAnnotation.writeToDictionary(xmlNode, annotDict);
		} else if (ObjectUtils.equalsIgnoreCase(type, "popup")) {
			PopupAnnotation.writeToDictionary(xmlNode, annotDict);
		} else if (ObjectUtils.equalsIgnoreCase(type, "caret")) {
			CaretAnnotation.setSubtype(xmlNode, annotDict);
		} else {
			if (Log.isDebug()) {
				System.out.println("Type of annotations not handled " + type);
			}
			return null;
		}
		
		PropertyNode child = xmlNode.getChild("defaultstyle");
		if (child != null) {
			annotDict.setValue("DS", new PDFString( child.getText()));
		}
		
		child = xmlNode.getChild("contents");
		if (child != null) {
			annotDict.setValue("Contents", new PDFString( child.getText()));
		}
		
		child = xmlNode.getChild("defaultappearance");
		if (child != null) {
			annotDict.setValue("DA", new PDFString( child.getText()));
		}
		
		if (xmlNode.getAttribute("title") != null) {
			annotDict.setValue("T", new PDFString( xmlNode.getAttribute("title")));
		}
		
		if (xmlNode.getAttribute("flags") != null) {
			annotDict.setValue("F", AnnotationUtils.parseFlags(xmlNode.getAttribute("flags")));
		}
		
		if (xmlNode.getAttribute("date") != null) {
			annotDict.setValue("M", new PDFString( xmlNode.getAttribute("date")));
		}
		
		if (xmlNode.getAttribute("color") != null) {
			annotDict.setValue("C", AnnotationUtils.toColorArray(xmlNode.getAttribute("color")));
		}
		
		// A BS entry is added only when the helper builds one from style, width and dashes.
		PDFDictionary bs = AnnotationUtils.createBorderDictWithDash(xmlNode.getAttributeValue("style"),
				xmlNode.getAttributeValue("width"), xmlNode.getAttributeValue("dashes"));
		if (bs != null) {
			annotDict.setValue("BS", bs);
		}
		
		if (xmlNode.getAttribute("icon") != null) {
			annotDict.setValue("Name", new PDFName( xmlNode.getAttribute("icon")));
		}
		
		if (xmlNode.getAttribute("name") != null) {
			annotDict.setValue("NM", new PDFString( xmlNode.getAttribute("name")));
		}
		
		if (xmlNode.getAttribute("icon") != null) {
			annotDict.setValue("Name", new PDFName( xmlNode.getAttribute("icon")));
		}
		
		if (xmlNode.getAttributeValue("opacity") != null) {
			annotDict.setValue("CA", new PDFNumber( xmlNode.getDoubleAttribute("opacity")));
		}
		
		// An IT attribute is read after intent, so IT wins when both are present.
		if (xmlNode.getAttribute("intent") != null) {
			String intent = xmlNode.getAttribute("intent");
			annotDict.setValue("IT", new PDFName(intent));
		}

		if (xmlNode.getAttribute("IT") != null) {
			String intent = xmlNode.getAttribute("IT");
			annotDict.setValue("IT", new PDFName(intent));
		}

		// Rich text sets both RC and a plain Contents taken from the body, replacing any plain
		// contents set above.
		if (xmlNode.getChild("contents-richtext") != null) {
			PropertyNode contents = xmlNode.getChild("contents-richtext");
			String rc = getRichTextContents(contents);
			String text = getBodyText(contents);
			annotDict.setValue("RC", new PDFString(rc));
			annotDict.setValue("Contents", new PDFString(text));
		} 
		
		if (xmlNode.getAttribute("subject") != null) {
			String subj = xmlNode.getAttribute("subject");
			annotDict.setValue("Subj", new PDFString(subj));
		}
		
		// Rect is always set from the rect attribute, parsed as a space-separated number list.
		annotDict.setValue("Rect", AnnotationUtils.parseNumberListSpaces(xmlNode.getAttribute("rect")));
		
		// A popup child becomes a direct Popup dictionary built recursively from the same rules.
		if (xmlNode.getChild("popup") != null) {
			PDFDictionary popup = createDictionary(xmlNode.getChild("popup"));
			annotDict.setValue("Popup", new DirectObject(popup));
		}
		
		if (xmlNode.getAttribute("state") != null) {
			String state = xmlNode.getAttribute("state");
			annotDict.setValue("State", new PDFString(state));
		}
		if (xmlNode.getAttribute("statemodel") != null) {
			String statemodel = xmlNode.getAttribute("statemodel");
			annotDict.setValue("StateModel", new PDFString(statemodel));
		}
		
		// import the rotation of the annotation
		if (xmlNode.getAttribute("rotation") != null) {
			double rotate = xmlNode.getDoubleAttribute("rotation");
			annotDict.setValue("Rotate", new PDFNumber(rotate));
			
		}
		
		return annotDict;
	}
	
	/**
	 * Concatenates the string form of every child, so the markup itself ends up in RC.
	 */
	private static String getRichTextContents(PropertyNode contents) {
		String text = "";
		if (contents != null) {
			for (int k = 0; k < contents.getChildCount(); k++) {
				text += contents.getChildAt(k).toString();
			}
		} else {
			return text;
		}
		return text;
	}

	/**
	 * Children with sub-nodes add the text of each; a leaf with text adds its own text.
	 */
	private static String getBodyText(PropertyNode contents) {
		String text = "";
		PropertyNode body = contents.getChild("body");
		if (body != null) {
			for (int k = 0; k < body.getChildren().size(); k++) {
				PropertyNode c = body.getChildAt(k);
				
				if (c != null) {
					if (c.getChildren().size() != 0) {
						for (int m = 0; m < c.getChildren().size(); m++) {
							text += c.getChildAt(m).getText();
						}
					} else if (!ObjectUtils.isEmpty(c.getText())) {
						text += c.getText();
					}
				}
			}
		} else {
			return text;
		}
		return text;
	}

	public boolean isDirty() {
		return dirty;
	}
	
	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}

	public PDFDictionary getDictionary() {
		return dictionary;
	}
	
	public Annotation2 getReplyTo() {
		return replyTo;
	}
	
	/**
	 * @return the dictionary referenced by the IRT entry, or null
	 */
	public PDFDictionary getInReplyTo() {
		PDFDictionary irt = null;
		try {
			if (dictionary != null) {
				PdfObject obj = dictionary.getValue("IRT");
				if (obj instanceof PDFDictionary) {
					irt = (PDFDictionary) obj; 
				}
			}
		} catch (PDFException ex) {
			if (Log.isDebug()) {
				ex.printStackTrace();
			}
		}
		return irt;
	}

	public double getPageHeight() {
		return pageHeight;
	}
	
	/**
	 * The requested visibility is also combined with the flags and the layer state.
	 */
	public void updateVisibility(boolean isVisible) {
		if (component != null) {
			isVisible = isVisible && !isHidden() && !isNoView();
			if (optionalContent != null) {
				isVisible &= optionalContent.isVisible();
			}
			component.setVisible(isVisible);
		}
	}

	/**
	 * Replacing the layer unregisters the old listener first so the old layer stops toggling this
	 * component.
	 */
	public void setLayer(Layer layer) {
		if (optionalContent != null) {
			optionalContent.removeListener(this);
			dictionary.removeValue("OC");
		}
		
		if (layer != null) {
			optionalContent = new OptionalContent(layer);
			optionalContent.addListener(this);
			dictionary.setValue("OC", ((OptionalContentGroup) layer).getDictionary()); 
		} else {
			optionalContent = null;
		}
	}

	@Override
	public void stateChanged(Layer layer, boolean isVisible) {
		if (component != null) {
			// The component follows the layer state only; hidden flags are not rechecked here.
			component.setVisible(optionalContent.isVisible());
		}
	}

	public Color getFillColor() {
		return null;
	}
	
	public void setFillColor(Color fill) {
	}

	public int getRotation() {
		return 0;
	}

	public void setRotation(int newRotation) {
	}

	public int getHighlightMode() {
		return 0;
	}

	public void setHighlightMode(int mode) {
	}

	public double getBorderWidthValue() {
		return getBorderWidth();
	}

	public void setBorderWidthValue(double value) {
		setBorderWidth(value);
	}

	public Color getBorderColor() {
		return getColor();
	}

	public void setBorderColor(Color borderColor) {
		setColor(borderColor);
	}

	public Color getTextColor() {
		return null;
	}

	public void setTextColor(Color textColor) {
	}

	public int getAlignment() {
		return 0;
	}

	public void setAlignment(int alignment) {
	}

	public int getVerticalAlignment() {
		return 0;
	}

	public void setVerticalAlignment(int alignment) {
	}

	public Font getFont() {
		return null;
	}

	public void setFont(Font font) {
	}

	public Vector getEmptyList() {
		return emptyList;
	}
	
	/**
	 * Create a new instance of this annotation from the current dictionary
	 * state.
	 * 
	 * @return
	 * @throws PDFException
	 */
	public Annotation2 getPopupCopy() throws PDFException {
		return Annotation2.readAnnotation(getDictionaryCopy(), pdfDocument, null, getPageHeight());
	}
	
	/**
	 * Page, reply and action entries are removed so the copy holds no links to its source page or
	 * annotations.
	 */
	public PDFDictionary getDictionaryCopy() throws PDFException {
		Hashtable cache = new Hashtable();

		PDFDictionary copy = (PDFDictionary) dictionary.deepCopy();
		copy.removeValue("P");
		copy.removeValue("IRT");
		copy.removeValue("RT");
		copy.removeValue("A");
		copy.removeValue("AA");
		copy.removeValue("Dest");
		copy.resolveRefs(cache, "P");

		return copy;
	}

	/**
	 * Copies the current annotation with the given transform applied to the
	 * annotation coordinates. The newly created annotation will contain no
	 * "page" information so it should be added to a new page.
	 * 
	 * @param cache
	 * @param atf
	 * @return
	 * @throws PDFException
	 */
	public Annotation2 copyTo(Hashtable cache, AffineTransform atf, int transform, double pageHeight) throws PDFException {
		// The copy drops page and action links but keeps IRT, unlike getDictionaryCopy.
		PDFDictionary xformDict = (PDFDictionary) dictionary.deepCopy();

		xformDict.removeValue("P");
		xformDict.removeValue("A");
		xformDict.removeValue("AA");
		xformDict.removeValue("Dest");
		xformDict.resolveRefs(cache, "P");
		
		transformDictionary(xformDict, atf, transform);
		
		return readAnnotation(xformDict, pdfDocument, null, pageHeight);
	}
	
	public static void transformDictionary(PDFDictionary annotDict, AffineTransform atf,
			int pageRotate) throws PDFException {
		PdfArray ar;

		PdfObject o;
		// transform rect
		Rectangle2D rect = atf.createTransformedShape(PdfConverter.toRectangle((PdfArray) annotDict.getValue("Rect")))
				.getBounds2D();
		annotDict.setValue("Rect", PdfConverter.rectangleToPdfArray(rect));

		// transform the appearance stream's matrix
		PdfObject obj = annotDict.getValue("AP");
		// The appearance matrix is adjusted only when the page is rotated and N is a single
		// stream.
		if (pageRotate != 0 && obj instanceof PDFDictionary) {
			PDFDictionary ap = (PDFDictionary) obj;

			obj = ap.getValue("N");
			if (obj instanceof PdfStream) {
				PdfStream n = (PdfStream) obj;

				AffineTransform rotation = ObjectUtils.createRotation(Math.toRadians(pageRotate), rect).transform;
				o = n.getValue("Matrix");
				if (o instanceof PdfArray) {
					ar = (PdfArray) o;
					AffineTransform t = new AffineTransform(
							ObjectUtils.toDouble(ar.getResolved(0)), ObjectUtils.toDouble(ar
									.getResolved(1)), ObjectUtils.toDouble(ar
									.getResolved(2)), ObjectUtils.toDouble(ar
									.getResolved(3)), ObjectUtils.toDouble(ar
									.getResolved(4)), ObjectUtils.toDouble(ar
									.getResolved(5)));

					// The rotation is applied after the stream's own matrix; an absent Matrix
					// simply becomes the rotation.
					t.concatenate(rotation);
					ar.set(0, new PDFNumber(t.getScaleX()));
					ar.set(1, new PDFNumber(t.getShearY()));
					ar.set(2, new PDFNumber(t.getShearX()));
					ar.set(3, new PDFNumber(t.getScaleY()));
					ar.set(4, new PDFNumber(t.getTranslateX()));
					ar.set(5, new PDFNumber(t.getTranslateY()));

				} else {
					// set
					ar = new PdfArray();
					ar.add(new PDFNumber(rotation.getScaleX()));
					ar.add(new PDFNumber(rotation.getShearY()));
					ar.add(new PDFNumber(rotation.getShearX()));
					ar.add(new PDFNumber(rotation.getScaleY()));
					ar.add(new PDFNumber(rotation.getTranslateX()));
					ar.add(new PDFNumber(rotation.getTranslateY()));
					n.setValue("Matrix", ar);
				}
			}
		}

		PDFName subtype = (PDFName) annotDict.lookup("Subtype");
		if (subtype == null) { // can't transform without type
			return;
		}

		if (subtype.is("Text")) {
			// nothing else to transform
		} else if (subtype.is("FreeText")) {
			o = annotDict.getValue("Rotate");
			if (o != null) {
				// FreeText Rotate is increased by the page rotation, e.g. 90 plus 90 gives 180.
				annotDict.setValue("Rotate", new PdfInteger(ObjectUtils.toInt(o) + pageRotate));
			} else {
				annotDict.setValue("Rotate", new PdfInteger(pageRotate));
			}

			o = annotDict.getValue("RD");
			if (o instanceof PdfArray) {
				ar = (PdfArray) o;

				double[] rd = new double[ar.size()];

				// Negative rotation is made positive first, e.g. -90 becomes 270, three quarter
				// turns.
				if (pageRotate < 0) {
					pageRotate += 360;
				}
				// Each 90-degree step rotates the four RD margins one place; any remainder under
				// 90 is ignored.
				for (; pageRotate > 0; pageRotate -= 90) {
					rd[0] = ObjectUtils.toDouble(ar.getResolved(3));
					rd[1] = ObjectUtils.toDouble(ar.getResolved(0));
					rd[2] = ObjectUtils.toDouble(ar.getResolved(1));
					rd[3] = ObjectUtils.toDouble(ar.getResolved(2));

					ar.set(0, new PDFNumber(rd[0]));
					ar.set(1, new PDFNumber(rd[1]));
					ar.set(2, new PDFNumber(rd[2]));
					ar.set(3, new PDFNumber(rd[3]));
				}
			}

			o = annotDict.getValue("CL");
			if (o instanceof PdfArray) {
				transformPoints((PdfArray) o, atf);
			}
		} else if (subtype.is("Line")) {
			o = annotDict.getValue("L");
			if (o instanceof PdfArray) {
				transformPoints((PdfArray) o, atf);
			}
		} else if (subtype.is("Ink")) {
			ar = (PdfArray) annotDict.getValue("InkList");
			if (ar != null) {
				for (int k = 0; k < ar.size(); k++) {
					transformPoints((PdfArray) ar.getResolved(k), atf);
				}
			}
		} else if (subtype.is("Polygon")
				|| subtype.is("PolyLine")) {
			ar = (PdfArray) annotDict.getValue("Vertices");
			if (ar != null) {
				transformPoints(ar, atf);
			}
		} else if (subtype.is("Highlight")
				|| subtype.is("Underline")
				|| subtype.is("StrikeOut")
				|| subtype.is("Squiggly")
				|| subtype.is("StrikeOutTextEdit")
				|| subtype.is("Redact")) {
			ar = (PdfArray) annotDict.getValue("QuadPoints");
			if (ar != null) {
				transformPoints(ar, atf);
			}
		}
	}

	private static void transformPoints(PdfArray pnts, AffineTransform atf)
			throws PDFException {
		Point2D.Double pnt = new Point2D.Double();
		// Points are pairs of x and y changed in place; an odd-length array would read past the
		// end.
		for (int k = 0; k < pnts.size(); k += 2) {
			pnt.setLocation(ObjectUtils.toDouble(pnts.getResolved(k)), ObjectUtils
					.toDouble(pnts.getResolved(k + 1)));

			atf.transform(pnt, pnt);

			pnts.set(k, new PDFNumber(pnt.getX()));
			pnts.set(k + 1, new PDFNumber(pnt.getY()));
		}
	}

	public boolean isPrintableFlag() {
		return printable;
	}

	public void setPrintableFlag(boolean printable) {
		this.printable = printable;
	}

	public boolean isMarkup() {
		return false;
	}
	
	public boolean hasReplies() {
		if (replyTo != null || (children != null && children.size() != 0)) {
			return true;
		}
		return false;
	}

	public FontCache getPdfDocument() {
		return pdfDocument;
	}

	public void setPdfDocument(FontCache pdfDocument) {
		this.pdfDocument = pdfDocument;
	}
	
	/**
	 * Adds the operators drawing this annotation's appearance to the given
	 * content stream.
	 * 
	 * @param signature
	 * @param resourceDict
	 * @param resources
	 * @param contentStream
	 * @return the transform and the resource name used, or null
	 * @throws PDFPermissionException
	 */
	public Object[] renderAppearance(DocumentSignature signature,
			PDFDictionary resourceDict, FontContext resources, Vector contentStream)
			throws PDFPermissionException {
		com.solvalio.pdf.stream.AnnotationUtils.checkDocument(signature);
		try {
			// A missing appearance is loaded from the AP dictionary before the stream is read.
			if (getAppearance() == null) {
				// load appearance - if the widget annotation has an
				// associated AP dictionary, read its contents
				setAppearance(
						AnnotationUtils.loadAppearance(getAppearanceDictionary(), (FontCache) ((DocumentView) signature).getLayerModel(), resources));
			}

			PdfStream appearanceStream = getAppearanceStream();
			if (appearanceStream == null) {
				return null;
			}
			
			// Retrieve the Optional Content, if any.
			PdfObject oc = getDictionary().getRawValue("OC");
			// OC is copied onto the stream so the signature appearance keeps the annotation's
			// layer.
			if (oc != null) {
				appearanceStream.setValue("OC", oc);
			}

			// calculate the appearance stream transform
			AffineTransform atf = new AffineTransform();
			PdfArray matrix = (PdfArray) appearanceStream.getValue("Matrix");
			
			if (matrix != null) {
				atf = new AffineTransform(ObjectUtils.toDouble(matrix.getResolved(0)),
						ObjectUtils.toDouble(matrix.getResolved(1)), ObjectUtils
								.toDouble(matrix.getResolved(2)), ObjectUtils
								.toDouble(matrix.getResolved(3)), ObjectUtils
								.toDouble(matrix.getResolved(4)), ObjectUtils
								.toDouble(matrix.getResolved(5)));
			}
			
			Rectangle2D tbbox = atf.createTransformedShape(
					PdfConverter.toRectangle((PdfArray) appearanceStream.getValue("BBox"))).getBounds2D();
			
			Rectangle2D bbox = PdfConverter.toRectangle((PdfArray) getDictionary().getValue("Rect"));
			
			// The scale maps the transformed BBox onto Rect, e.g. a 50-wide box in a 100-wide Rect
			// gives xScale 2.
			float xScale = (float) (bbox.getWidth() / tbbox.getWidth());
			float yScale = (float) (bbox.getHeight() / tbbox.getHeight());
			// The offset is the Rect origin minus the box origin, with the box origin scaled
			// first.
			float x = (float) (bbox.getX() - tbbox.getX() * xScale);
			float y = (float) (bbox.getY() - tbbox.getY() * yScale);
			
			atf = new AffineTransform();
			atf.translate(x, y);
			atf.scale(xScale, yScale);
			// A zero-size BBox gives NaN, so the identity is used instead.
			if (Double.isNaN(atf.getDeterminant())) {
				atf = new AffineTransform();
			}
			
			// an appearance stream without a subtype is treated as a form
		    if (ObjectUtils.isEmpty(appearanceStream.getValue("Subtype"))) {
		        appearanceStream.setValue("Subtype", new PDFName("Form"));
		    }            

			String name = ((PageResources) resources).addXObject(resourceDict, appearanceStream.getReference());			
			// The operators are wrapped in save and restore so the matrix applies only to this
			// form.
			contentStream.add(new SaveStateOperator());
			contentStream.add(new ConcatMatrixOp(atf));
			contentStream.add(new FormOp(
					getAppearanceShape(), name, optionalContent));
			contentStream.add(new RestoreStateOp());
			return new Object[] { atf, name };
		} catch (Exception e) {
			Log.error(e);
		}
		return null;
	}
	
	public PdfStream getAppearanceStream() throws PDFException {
		PDFDictionary ap = getAppearanceDictionary();
		if (ap == null) {
			return null;
		}
		PdfStream appearanceStream = null;
		
		PdfObject normalAppearanceObj = ap.getValue("N");
		
		if (normalAppearanceObj instanceof PdfStream) {
			appearanceStream = (PdfStream) normalAppearanceObj;
				
		} else if (normalAppearanceObj instanceof PDFDictionary) {
			// appearance has substates, the AS entry tells which state to use
			String appearanceState = getAppearanceStateName();
			
			if (appearanceState != null) {
				PdfObject appearanceStateObj = ((PDFDictionary) normalAppearanceObj).getValue(appearanceState);
				
				if (appearanceStateObj instanceof PdfStream) {
					appearanceStream = (PdfStream) appearanceStateObj;
				}
			}
		}
		
		return appearanceStream;
	}
	
	private String getAppearanceStateName() throws PDFException {
		PDFDictionary annotDict = getDictionary();
		if (annotDict != null) {
			PdfObject as = annotDict.getValue("AS");
			
			if (as instanceof PDFName) {
				return ((PDFName) as).getValue();
			}
		}
		return null;
	}
	
	public FormXObject getAppearanceShape() {
		FormXObject s = null;
		if (getAppearance() != null) {
			Object obj = getAppearance().getFirst();
			
			if (obj instanceof FormXObject) {
				s = (FormXObject) obj;
			} else if (obj instanceof Hashtable) {
				// A state table with no appearance state yields null.
				if (getAppearanceState() != null) {
					s = (FormXObject) ((Hashtable) obj).get(getAppearanceState());
				}
			}
		}
		
		return s;
	}
	
	public List getAppearanceObjects() {
		// A set removes shapes shared between normal, rollover and down appearances.
		HashSet result = new HashSet();
		if (getAppearance() != null) {
			addAppearanceShapes(result, getAppearance().getFirst());
			addAppearanceShapes(result, getAppearance().getThird());
			addAppearanceShapes(result, getAppearance().getSecond());
		}
		return new ArrayList(result);
	}
	
	private void addAppearanceShapes(Set result, Object obj) {
		if (obj instanceof FormXObject) {
			result.add(obj);
		} else if (obj instanceof Hashtable) {
			result.addAll(((Hashtable) obj).values());
		}
	}

	public PDFDictionary getAppearanceDictionary() throws PDFException {
		PDFDictionary d = getDictionary();
		return d != null ? (PDFDictionary) d.getValue("AP") : null;
	}
	
	public Shape getShape() {
		Rectangle2D r = getBounds();
		if (r != null) {
			return new Rectangle2D.Double(0, 0, r.getWidth(), r.getHeight());
		}
		return new Rectangle2D.Double();
	}
	
	public Shape getHighlightShape() {
		Rectangle2D r = getBounds();
		if (r != null) {
			// The highlight is one unit larger on every side than the shape, e.g. 100x50 becomes
			// 102x52 starting at (-1,-1).
			return new Rectangle2D.Double(-1, -1, r.getWidth()+2, r.getHeight()+2);
		}
		return new Rectangle2D.Double();
	}

	public boolean hasMarkedState() {
		TreeMap groups = getGroups();
		if (groups != null) {
			Iterator itr = groups.keySet().iterator();
			while (itr.hasNext()) {
				String groupName = (String) itr.next();
				if (groupName != null && groupName.equals("Marked")) {
					return true;
				}
			}
		}
		return false;
	}

	public boolean hasUnsupportedContent() {
		return hasUnsupportedActions;
	}
	
	public static class AnnotationTransferable implements Transferable {
	    public static final DataFlavor FLAVOR = new DataFlavor(Annotation2.class, "AnnotArray");
	    
	    private Annotation2[] annotations;
	    private Point2D.Double[] points;
	    
	    public AnnotationTransferable (Annotation2[] annotations, Point2D.Double[] points) {
	    	this.annotations = annotations;
	    	this.points = points;
	    }
	    
	    @Override
	    public boolean isDataFlavorSupported (DataFlavor flavor) {
		// equals is used here, but getTransferData matches only the identical FLAVOR object.
		if (FLAVOR.equals(flavor))
		    return true;
		return false;
	    }
	    
	    @Override
	    public Object getTransferData (DataFlavor flavor) {
		if (flavor == FLAVOR)
		    return new Object[] { annotations, points };
		return null;
	    }

	    @Override
	    public DataFlavor[] getTransferDataFlavors () {
		return new DataFlavor[] { FLAVOR };
	    }
	    
	}
}
