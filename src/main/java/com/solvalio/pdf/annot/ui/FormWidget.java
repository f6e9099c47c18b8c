/*
 * Base Swing component for an interactive PDF form field on a page: it paints the field's
 * annotation through the device transform, adds highlight, field-name and pressed overlays, and
 * routes mouse and focus events to the document's JavaScript trigger actions. Editing uses an
 * editor component that the subclass creates lazily and that sits next to this component in the
 * parent; activate shows the editor and hides this component, and deactivate reverses that.
 * Gaining focus activates and runs focus scripts, losing it deactivates, notifies the form handler
 * and runs blur scripts, and each records a focus state on the field data. While the model is
 * invisible, mouse events are passed to the parent.
 */
package com.solvalio.pdf.annot.ui;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.javascript.Event;
import com.solvalio.pdf.javascript.ScriptContext;
import com.solvalio.pdf.loupe.PageView;
import com.solvalio.pdf.stream.ActionValidator;
import com.solvalio.pdf.stream.JavaVersions;
import com.solvalio.pdf.stream.ObjectUtils;
import com.solvalio.logging.Log;
import com.solvalio.viewer.actions.AnnotationItem;
import com.solvalio.viewer.actions.AnnotationModel;
import com.solvalio.viewer.actions.ScriptAction;
import com.solvalio.page.DocumentView;
import com.solvalio.pdf.annot.SelectionStyle;
import com.solvalio.pdf.annotation.RadioButtonWidget;
import com.solvalio.pdf.compositing.BlendComposite;
import com.solvalio.pdf.compositing.BlendMode;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsDevice;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.List;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

public abstract class FormWidget extends AnnotationTool implements FocusListener, KeyListener {
	/**
	 * When true, paint tints the field while it is neither focused nor activated; setHighlighted
	 * repaints.
	 */
	private boolean highlighted = false;
	/**
	 * Stays null until createEditor first returns a component; getEditor fills it.
	 */
	protected JComponent editor;
	/**
	 * True only while onActivate runs; during that time runKeystrokeScript returns its input
	 * without running any keystroke actions.
	 */
	private boolean scripting = false;

	public static Color highlightColor = new Color(0.5f, 0.65f, 0.87f);
	public static Color whiteColor = new Color(255, 255, 255);

	private static final Composite highlightComposite = new BlendComposite(1.0f, new BlendMode(), null, 0.0f);
	private static final Color focusFillColor = new Color(223, 228, 255);
	private static final Color focusBorderColor = new Color(205, 213, 255, 100);
	private static final Color tealColor = new Color(3, 209, 204);
	private static final Color selectedColor = new Color(115, 0, 115, 204);
	/**
	 * Set by activate and cleared by deactivate; hasFocus reports true while it is set, even when
	 * keyboard focus sits in the editor.
	 */
	private boolean activated;

	public FormWidget(com.solvalio.pdf.annotation.FormWidget widget, Point2D p, AnnotationModel amodel) {
		super(widget, p, amodel);
		setFocusable(true);
		// Runs from the constructor before the rest of the setup, so an override sees a component
		// without its colours, cursor or listeners yet.
		init();
		setAutoscrolls(false);
		setBackground(widget.getBackgroundColor());
		// The foreground is taken only when the text paint is a plain Color; other paints keep the
		// default foreground.
		Paint p2 = widget.getTextAppearance().getPaint();
		if (p2 instanceof Color) {
			setForeground((Color) p2);
		}

		if (!widget.isVisible()) {
			setCursor(null);
		} else {
			setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		}

		if (!ObjectUtils.isEmpty((Object) widget.getWidgetData().getAlternateName())) {
			setToolTipText(widget.getWidgetData().getAlternateName());
		} else {
			// An empty tooltip makes getToolTipText return null, so no tooltip appears.
			setToolTipText("");
		}

		// The component listens to its own events; attachEditor adds the same focus and key
		// listeners to the editor.
		addMouseListener(this);
		addKeyListener(this);

		addFocusListener(this);
	}

	public abstract void onActivate() throws PDFException;

	public abstract void onCommit() throws PDFException;

	public abstract Object getValue();

	public abstract JComponent createEditor();

	public void attachEditor(JComponent editor) {
		// A null editor is ignored, which leaves getEditor to try createEditor again on its next
		// call.
		if (editor != null) {
			// Kept hidden until activate shows it.
			editor.setVisible(false);
			editor.setBounds(getEditorBounds());
			editor.setForeground(getForeground());

			// The editor font is the field font scaled by the zoom, e.g. a 10 pt field at scale
			// 1.5 gets 15 pt; a size of zero or less keeps the editor's own font.
			float points = (float) (getWidgetModel().getTextStyle().getFontSize() * getScale());
			if (points > 0) {
				editor.setFont(editor.getFont().deriveFont(points));
			}

			editor.setOpaque(false);
			editor.addFocusListener(this);
			editor.addKeyListener(this);

			// The component must already have a parent; the editor goes right after it in the
			// parent's child order, or at the end if it is not found.
			int myIndex = indexOfChild(this);
			if (myIndex == -1) {
				getParent().add(editor);
			} else {
				getParent().add(editor, myIndex + 1);
			}
		}
	}

	private int indexOfChild(JComponent child) {
		// A linear scan by identity, returning -1 when the child is absent.
		for (int lcv = 0; lcv < getParent().getComponentCount(); ++lcv) {
			if (getParent().getComponent(lcv) == child) {
				return lcv;
			}
		}
		return -1;
	}

	public com.solvalio.pdf.annotation.FormWidget getWidgetModel() {
		// Assumes the annotation given to the constructor is a form widget model.
		return (com.solvalio.pdf.annotation.FormWidget) annotation;
	}

	public boolean isFocusable() {
		// Invisible fields never take focus.
		if (super.isFocusable() && getWidgetModel().isVisible()) {
			return true;
		}

		return false;
	}

	public boolean hasFocus() {
		if (super.hasFocus() || isActivated()) {
			return true;
		}

		return false;
	}

	public boolean isActivated() {
		return activated;
	}

	public void refreshAppearance() {
		annotation.invalidate();
		repaint();
	}

	protected void init() {
		// Nothing by default.
	}

	public void focusGained(FocusEvent e) {
		// Temporary focus changes and events from the editor are ignored, so only focus arriving
		// at this component activates it.
		if (!e.isTemporary() && e.getComponent() == this) {

			// Scroll the whole widget into view on the event thread.
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					// Deferred to the event thread; when the widget lies wholly outside the
					// visible area, the parent's whole area is requested first, then the widget's
					// own bounds.
					JComponent parent = (JComponent) getParent();
					if (parent != null) {
						if (!parent.getVisibleRect().intersects(getBounds())) {
							parent.scrollRectToVisible(new Rectangle(0, 0, parent.getWidth(), parent.getHeight()));
						}
						parent.scrollRectToVisible(getBounds());
					}
				}
			});

			// Activation hands focus to the editor before the focus scripts run; focus state 0 is
			// then stored on the field data.
			activate(true);
			runFocusScripts();

			if (getWidgetModel().getWidgetData() != null) {
				getWidgetModel().getWidgetData().setFocusState(0);
			}
		}
	}

	protected void runFocusScripts() {
		ScriptContext cb = getScriptEngine();
		// Each ScriptAction in the focus list runs in order with both modifier flags false; other
		// action types are skipped, and a failing script is only printed in debug mode, so the
		// rest still run.
		if (cb != null && getWidgetModel().getTriggerActions() != null && getWidgetModel().getTriggerActions().getFocusActions() != null) {
			Vector scripts = getWidgetModel().getTriggerActions().getFocusActions();
			for (int lcv = 0; lcv < scripts.size(); ++lcv) {

				if (scripts.get(lcv) instanceof ScriptAction) {
					try {
						cb.runOnFocus((ScriptAction) scripts.get(lcv), cb.getWidgetObject(getWidgetModel()), 
								Boolean.FALSE, Boolean.FALSE, getWidgetModel().getWidgetData().getFullName());
					} catch (PDFException e) {
						if (Log.isDebug()) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	}

	public void focusLost(FocusEvent e) {
		// getEditor may create the editor here. Focus passing from this component to its own
		// editor comes from this component, not the editor, so it does not deactivate the field.
		if (!e.isTemporary() && (getEditor() == null || e.getComponent() == getEditor())) {
			deactivate();

			try {
				// A form handler failure is printed and does not stop the blur scripts or the
				// focus-state update.
				getViewer().getFormHandler().fieldExited(this);
			} catch (PDFException e1) {
				e1.printStackTrace();
			}

			runBlurScripts();

			if (getWidgetModel().getWidgetData() != null) {
				getWidgetModel().getWidgetData().setFocusState(1);
			}
		}
	}

	protected void runBlurScripts() {
		ScriptContext cb = getScriptEngine();
		// Same pattern as runFocusScripts, using the blur action list.
		if (cb != null && getWidgetModel().getTriggerActions() != null && getWidgetModel().getTriggerActions().getBlurActions() != null) {
			Vector scripts = getWidgetModel().getTriggerActions().getBlurActions();
			for (int lcv = 0; lcv < scripts.size(); ++lcv) {

				if (scripts.get(lcv) instanceof ScriptAction) {
					try {
						cb.runOnBlur((ScriptAction) scripts.get(lcv), cb.getWidgetObject(getWidgetModel()), 
								Boolean.FALSE, Boolean.FALSE, getWidgetModel().getWidgetData().getFullName());
					} catch (PDFException e) {
						if (Log.isDebug()) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	}

	/**
	 * Takes the model rectangle relative to origin and maps it to component pixels, using the page
	 * transform when the parent is a PageView.
	 */
	public Rectangle getEditorBounds() {
		Rectangle2D.Double widgetBounds = new Rectangle2D.Double();

		widgetBounds.setRect(annotation.getRectangle());
		// Makes the rectangle relative to origin before mapping, e.g. a field at x 100 with origin
		// x 90 starts at 10.
		widgetBounds.x -= origin.getX();
		widgetBounds.y -= origin.getY();

		//map the widget rectangle to component coordinates
		if (getParent() instanceof PageView) {
			return ((PageView) getParent()).getPageTransform().createTransformedShape(widgetBounds).getBounds();
		} else {
			return getDeviceTransform().createTransformedShape(widgetBounds).getBounds();
		}

	}

	public boolean hasNoEditor() {
		// Reads only the field, so unlike getEditor it never creates the editor.
		if (editor == null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Creates and attaches the editor on first use. After that, each call re-syncs its bounds and
	 * scaled font with the current zoom; the font is set only when its size differs, as a new
	 * font repaints the editor. createEditor may return null, in which case creation is tried
	 * again on the next call.
	 */
	public JComponent getEditor() {
		if (editor == null) {
			JComponent ed = createEditor();
			attachEditor(ed);
			editor = ed;
		} else {
			editor.setBounds(getEditorBounds());

			float points = (float) (getWidgetModel().getTextStyle().getFontSize() * getScale());
			// Skipping an unchanged size avoids a setFont on every refresh.
			if (points > 0 && points != editor.getFont().getSize2D()) {
				editor.setFont(editor.getFont().deriveFont(points));
			}
		}
		return editor;
	}

	/**
	 * Key handlers do nothing here; they exist so subclasses can override them.
	 */
	public void keyPressed(KeyEvent e) {
	}

	public void keyReleased(KeyEvent e) {
	}

	public void keyTyped(KeyEvent e) {
	}

	public void mouseClicked(MouseEvent e) {
	}

	public void paint(Graphics g) {

		Graphics2D g2d = (Graphics2D) g;
		// The saved transform is restored before the focus border and children are painted, so
		// those use component pixels while the overlays use page units.
		AffineTransform oldTransform = g2d.getTransform();

		g2d.transform(getDeviceTransform());
		// offsetX and offsetY shift the drawing inside the device transform.
		g2d.translate(offsetX, offsetY);

		g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2d.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);

		//Paint the widget
		annotation.draw(g2d);

		// The highlight is skipped while the field is focused or activated.
		if (highlighted && !hasFocus() && getWidgetModel().isVisible()) {
			Composite oldComposite = g2d.getComposite();
			// Image buffers and Java 6 get an opaque fill colour through the blend composite;
			// other devices get a translucent colour with the normal composite.
			if (g2d.getDeviceConfiguration().getDevice().getType() == GraphicsDevice.TYPE_IMAGE_BUFFER || 
					(JavaVersions.isDetected() && JavaVersions.getMajorVersion() == 6)) {
				g2d.setColor(focusFillColor);
				g2d.setComposite(highlightComposite);
			} else {
				g2d.setColor(focusBorderColor);
			}

			//Fill the widget with the highlight color.
			Rectangle2D.Double rect = new Rectangle2D.Double(0, 0, annotation.getRectangle().getWidth(),
					annotation.getRectangle().getHeight());
			g2d.fill(rect);
			g2d.setComposite(oldComposite);

			// The red error outline is drawn only within the highlight branch.
			if (getWidgetModel().getWidgetData().hasError()) {
				//Outline the widget in red.
				g2d.setColor(Color.red);
				g2d.draw(rect);
			}
		}

		if (ActionValidator.isShowingFieldNames(getViewer())) {

			Rectangle2D.Double rect = new Rectangle2D.Double(0, 0, annotation.getRectangle().getWidth(),
					annotation.getRectangle().getHeight());

			g2d.setColor(Color.black);
			// The black outline is drawn only for fields without their own border or for radio
			// buttons, and it is skipped when the field has an error and is highlighted.
			if (getWidgetModel().getBorderWidth() == 0 || 
					getWidgetModel().getBorderColor() == null || 
					getWidgetModel() instanceof RadioButtonWidget) {
				if (!getWidgetModel().getWidgetData().hasError() || !highlighted) {
					//Draw a black border if the widget does not have a border.
					g2d.draw(rect);
				}
			}

			g2d.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 8));
			Rectangle2D fontRect = g2d.getFontMetrics().getStringBounds(getWidgetModel().getWidgetData().getFullName(), g2d);

			if (isSelected()) {
				g2d.setColor(selectedColor);
			}

			// The label box adds one unit of padding on each side and is centred: a 100-wide field
			// with 40-wide text gets a box at x 29, 42 wide, and the text at x 30.
			Rectangle2D.Double bkgrRect = new Rectangle2D.Double(
					(rect.getWidth() - fontRect.getWidth()) / 2 - 1,
					(rect.getHeight() - fontRect.getHeight()) / 2 - 1,
					fontRect.getWidth() + 2,
					fontRect.getHeight() + 2);
			g2d.fill(bkgrRect);

			g2d.setColor(Color.white);
			if (getWidgetModel().hasUnsupportedContent()) {
				// Teal marks fields with unsupported content; other labels are white.
				g2d.setColor(tealColor);
			}
			g2d.drawString(getWidgetModel().getWidgetData().getFullName(), (float) (rect.getWidth() - fontRect.getWidth()) / (float) 2,
					(float) ((rect.getHeight() - fontRect.getHeight()) / 2 + fontRect.getHeight()) - (float) 2);
		}

		// Only pressed buttons with highlight mode 1 or 2 get this overlay.
		if ((this instanceof ButtonWidget && ((ButtonWidget) this).isPressed()) &&
				(getWidgetModel().getHighlightMode() == 2 || 
				getWidgetModel().getHighlightMode() == 1)) {
			
			Composite oldComposite = g2d.getComposite();
			if (g2d.getDeviceConfiguration().getDevice().getType() == GraphicsDevice.TYPE_IMAGE_BUFFER) {
				g2d.setColor(focusFillColor);
				g2d.setComposite(new BlendComposite(1.0f, new BlendMode(), null, 0.0f));
			} else {
				g2d.setColor(focusBorderColor);
			}
			
			if (getWidgetModel().getHighlightMode() == 2) {
				// Mode 2 strokes the border width, using 1 when the width is zero, and insets the
				// rectangle by half the width so the line stays inside, e.g. width 2 on 50 by 20
				// gives 1, 1, 48 by 18.
				double lineWidth = annotation.getBorderWidth();
				if (lineWidth == 0) {
					lineWidth = 1;
				}

				g2d.setStroke(new BasicStroke((float)lineWidth));
				
				Rectangle2D.Double rect = new Rectangle2D.Double(lineWidth / 2, lineWidth / 2, 
						annotation.getRectangle().getWidth() - lineWidth, annotation.getRectangle().getHeight() - lineWidth);
				
				g2d.draw(rect);
			} else if (getWidgetModel().getHighlightMode() == 1) {
				// Mode 1 fills the whole field.
				Rectangle2D.Double rect = new Rectangle2D.Double(0, 0, 
						annotation.getRectangle().getWidth(), annotation.getRectangle().getHeight());
				g2d.fill(rect);
			}

			g2d.setComposite(oldComposite);
		}

		g2d.setTransform(oldTransform);

		if (isSelected()) {
			paintFocusBorder(g2d);
		}

		paintChildren(g2d);
	}

	public void paintFocusBorder(Graphics2D g2d) {
		if (isSelected()) {

			// The clip keeps the border inside the component and stays set while paint goes on to
			// the children.
			g2d.clipRect(0, 0, getWidth(), getHeight());

			Stroke oldStroke = g2d.getStroke();
			
			//Since g2d is clipped, the stroke width translates to the actual inside width.
			BasicStroke stroke = SelectionStyle.getStroke();
			g2d.setStroke(stroke);
			
			if (ActionValidator.isShowingFieldNames(getViewer())) {
				g2d.setColor(selectedColor);
			} else {
				g2d.setColor(SelectionStyle.getColor());
			}
			
			// Inset by half the stroke width, e.g. a 2-pixel stroke on 80 by 30 draws at 1, 1, 78
			// by 28.
			Rectangle2D.Double rect = new Rectangle2D.Double(stroke.getLineWidth() / 2, stroke.getLineWidth() / 2, getWidth() - stroke.getLineWidth(), 
					getHeight() - stroke.getLineWidth());
			
			g2d.draw(rect);
			
			g2d.setStroke(oldStroke);
		}
	}

	public String getToolTipText() {
		// Reads the client property under which Swing's setToolTipText stores the text, turning
		// empty text into null so no tooltip shows.
		if (ObjectUtils.isEmpty((Object) (String) getClientProperty("ToolTipText"))) {
			return null;
		} else {
			return (String) getClientProperty("ToolTipText");
		}
	}

	public void setActivated(boolean activated) {
		this.activated = activated;
	}

	public synchronized void activate(boolean grabFocus) {
		// Only visible, valid fields that are not yet active are handled, so repeated calls do
		// nothing.
		if (getWidgetModel().isVisible() && getWidgetModel().isValid()) {
			if (!isActivated()) {
				setActivated(true);

				if (getEditor() != null) {
					getEditor().setVisible(true);

					if (grabFocus) {
						getEditor().grabFocus();
					}
					// Hiding this component is deferred to the event thread, after the editor is
					// shown and focused.
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							setVisible(false);
						}
					});

					// The scripting flag makes keystroke scripts called during onActivate return
					// their input unchanged; a failure is printed only in debug mode and the flag
					// is always cleared.
					try {
						scripting = true;
						onActivate();
					} catch (PDFException e) {
						if (Log.isDebug()) {
							e.printStackTrace();
						}
					} finally {
						scripting = false;
					}
				}
				// The parent is repainted, and the field stays activated, even when there is no
				// editor.
				if (getParent() != null) {
					getParent().repaint();
				}
			}
		}
	}

	public void deactivate() {
		// Unlike activate this does not check validity; this component is shown again at once, not
		// deferred.
		if (getWidgetModel().isVisible() && isActivated()) {
			if (getEditor() != null) {
				getEditor().setVisible(false);
				setVisible(true);
			}
			setActivated(false);
			if (getParent() != null) {
				getParent().repaint();
			}
		}
	}

	public boolean isHighlighted() {
		return highlighted;
	}

	public void setHighlighted(boolean highlighted) {
		this.highlighted = highlighted;
		repaint();
	}

	public void refreshTransform() {
		super.refreshTransform();
		// Re-syncs the editor's bounds and font only when it exists, so a zoom change never
		// creates it.
		if (editor != null) {
			getEditor();
		}
	}

	/**
	 * The model bounds come from the inverse page transform. When there is no PageView or the
	 * transform is the identity, the component bounds are used as they are and no relayout
	 * happens.
	 */
	public void applyBounds(Rectangle bounds) {
		setBounds(bounds);

		//Calculate the model bounds from the zoomed component bounds.
		AffineTransform parentTx = null;
		if (getParent() != null && getParent() instanceof PageView) {
			parentTx = ((PageView) getParent()).getInverseTransform();
		}

		// For a plain zoom of 2, component bounds 40, 40, 200 by 100 become page bounds 20, 20,
		// 100 by 50.
		if (parentTx != null && !parentTx.isIdentity()) {
			setPageBounds(parentTx.createTransformedShape(bounds).getBounds2D());
			refreshTransform();
		} else {
			setPageBounds(bounds);
		}

		// Bounds are synced before the annotation is updated.
		syncBounds();
		updateAnnotation();
	}

	public void mouseDragged(MouseEvent e) {
		// Invisible fields pass mouse events to the parent, which handles them as if the field
		// were absent.
		if (!getWidgetModel().isVisible() && getParent() != null) {
			getParent().dispatchEvent(e);
		} else {
			super.mouseDragged(e);
		}
	}

	public void mouseMoved(MouseEvent e) {
		if (!getWidgetModel().isVisible() && getParent() != null) {
			getParent().dispatchEvent(e);
		} else {
			super.mouseMoved(e);
		}
	}

	public void mousePressed(MouseEvent e) {
		if (!getWidgetModel().isVisible() && getParent() != null) {
			getParent().dispatchEvent(e);
		} else {
			// Only unmodified left presses on a focusable field act; requesting focus triggers
			// focusGained and activation, then the superclass, then the mouse-down scripts. Other
			// presses do nothing at all.
			if (e.getButton() == MouseEvent.BUTTON1 && !e.isPopupTrigger() && isFocusable()) {
				setRequestFocusEnabled(true);
				requestFocus();

				super.mousePressed(e);
				boolean ctrlDown = e.isControlDown();
				boolean shiftDown = e.isShiftDown();

				runMouseDownScripts(ctrlDown, shiftDown);
			}
		}
	}

	protected void runMouseDownScripts(Boolean ctrlDown, Boolean shiftDown) {
		ScriptContext cb = getScriptEngine();
		// Same pattern as runFocusScripts, passing the real Ctrl and Shift state.
		if (cb != null && getWidgetModel().getTriggerActions() != null && getWidgetModel().getTriggerActions().getMouseDownActions() != null) {
			Vector scripts = getWidgetModel().getTriggerActions().getMouseDownActions();
			for (int lcv = 0; lcv < scripts.size(); ++lcv) {

				if (scripts.get(lcv) instanceof ScriptAction) {

					try {
						cb.runMouseDown((ScriptAction) scripts.get(lcv), cb.getWidgetObject(getWidgetModel()), 
								ctrlDown, shiftDown, getWidgetModel().getWidgetData().getFullName());
					} catch (PDFException e) {
						if (Log.isDebug()) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	}

	public void mouseReleased(MouseEvent e) {
		if (!getWidgetModel().isVisible() && getParent() != null) {
			getParent().dispatchEvent(e);
		} else {
			// Mouse-up scripts run for any button, unlike mousePressed.
			super.mouseReleased(e);

			boolean ctrlDown = e.isControlDown();
			boolean shiftDown = e.isShiftDown();
			runMouseUpScripts(ctrlDown, shiftDown);
		}
	}

	protected void runMouseUpScripts(Boolean ctrlDown, Boolean shiftDown) {
		ScriptContext cb = getScriptEngine();
		if (cb != null) {
			Vector scripts = new Vector();

			//The script actions are located either in the AA dictionary or the widget itself.
			if (getWidgetModel().getActions() != null) {
				scripts.addAll(getWidgetModel().getActions());
			} else if (getWidgetModel().getTriggerActions() != null &&
					getWidgetModel().getTriggerActions().getMouseUpActions() != null) {
				scripts.addAll(getWidgetModel().getTriggerActions().getMouseUpActions());
			}

			for (int lcv = 0; lcv < scripts.size(); ++lcv) {

				if (scripts.get(lcv) instanceof ScriptAction) {
					try {
						cb.runMouseUp((ScriptAction) scripts.get(lcv), cb.getWidgetObject(getWidgetModel()), 
								ctrlDown, shiftDown, getWidgetModel().getWidgetData().getFullName());
					} catch (PDFException e) {
						if (Log.isDebug()) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	}

	public void mouseEntered(MouseEvent e) {
		super.mouseEntered(e);
		boolean ctrlDown = e.isControlDown();
		boolean shiftDown = e.isShiftDown();

		runMouseEnterScripts(ctrlDown, shiftDown);
	}

	protected void runMouseEnterScripts(Boolean ctrlDown, Boolean shiftDown) {
		ScriptContext cb = getScriptEngine();
		// Same pattern as runFocusScripts, using the enter list and the real modifier state.
		if (cb != null && getWidgetModel().getTriggerActions() != null && getWidgetModel().getTriggerActions().getEnterActions() != null) {
			Vector scripts = getWidgetModel().getTriggerActions().getEnterActions();
			for (int lcv = 0; lcv < scripts.size(); ++lcv) {

				if (scripts.get(lcv) instanceof ScriptAction) {

					try {
						cb.runMouseEnter((ScriptAction) scripts.get(lcv), cb.getWidgetObject(getWidgetModel()), 
								ctrlDown, shiftDown, getWidgetModel().getWidgetData().getFullName());
					} catch (PDFException e2) {
						if (Log.isDebug()) {
							e2.printStackTrace();
						}
					}
				}
			}
		}
	}

	public void mouseExited(MouseEvent e) {
		super.mouseExited(e);

		boolean ctrlDown = e.isControlDown();
		boolean shiftDown = e.isShiftDown();

		runMouseExitScripts(ctrlDown, shiftDown);
	}

	protected void runMouseExitScripts(Boolean ctrlDown, Boolean shiftDown) {
		ScriptContext cb = getScriptEngine();
		// Same pattern as runFocusScripts, using the exit list and the real modifier state.
		if (cb != null && getWidgetModel().getTriggerActions() != null && getWidgetModel().getTriggerActions().getExitActions() != null) {
			Vector scripts = getWidgetModel().getTriggerActions().getExitActions();
			for (int lcv = 0; lcv < scripts.size(); ++lcv) {

				if (scripts.get(lcv) instanceof ScriptAction) {
					try {
						cb.runMouseExit((ScriptAction) scripts.get(lcv), cb.getWidgetObject(getWidgetModel()), 
								ctrlDown, shiftDown, getWidgetModel().getWidgetData().getFullName());
					} catch (PDFException e2) {
						if (Log.isDebug()) {
							e2.printStackTrace();
						}
					}
				}
			}
		}
	}

	public void onListChanged(List<AnnotationItem> list, ComponentEvent ce) {
		// The stored list becomes the widget action list that runMouseUpScripts prefers over its
		// mouse-up triggers.
		getWidgetModel().setActions(list);

		if (list != null && getScriptEngine() != null) {
			for (int lcv = 0; lcv < list.size(); ++lcv) {

				if (list.get(lcv) instanceof ScriptAction) {
					//No handling for script actions.
				}
			}
		}
	}

	protected ScriptContext getScriptEngine() {
		// Assumes the form's document is a DocumentView; a null engine disables every script run
		// in this component.
		return ((DocumentView)getWidgetModel().getWidgetData().getForm().getDocument()).getJavaScript();
	}

	protected String runFormatScript(String value, String tag, int subIndex) {
		// A format run is a keystroke run with an empty change.
		return runKeystrokeScript(value, "", tag, subIndex);
	}

	protected String runKeystrokeScript(String value, String change, String tag, 
			int subIndex) {
		// Returns the input unchanged while scripting is set, with no engine, or when the field
		// has no actions or no keystroke list.
		if (scripting) {
			return value;
		}

		Vector scripts = null;
		Object rc = null;

		String newValue = value;
		ScriptContext cb = getScriptEngine();
		if (cb != null) {
			if (getWidgetModel().getWidgetData().getActions() != null) {

				scripts = getWidgetModel().getWidgetData().getActions().getKeystrokeActions();
				if (scripts == null) {
					return newValue;
				}

				for (int lcv = 0; lcv < scripts.size(); ++lcv) {

					if (scripts.get(lcv) instanceof ScriptAction) {
						Event ev;
						try {
							// Each script gets the previous script's change as its value, e.g.
							// "12" becoming "12.00" feeds "12.00" to the next, while the change
							// argument stays the original.
							ev = cb.runKeystroke((ScriptAction) scripts.get(lcv), cb.getFieldObject(getWidgetModel().getWidgetData()), 
									new Integer(0), newValue, change, Boolean.FALSE, Boolean.FALSE,
									Boolean.FALSE, new Integer(subIndex), new Integer(subIndex), 
									getWidgetModel().getWidgetData().getFullName(), tag, Boolean.FALSE);
						} catch (PDFException e) {
							if (Log.isDebug()) {
								e.printStackTrace();
							}
							// A failing script returns the original value and drops any earlier
							// changes.
							return value;
						}
						// A script that rejects the value makes the whole result an empty string
						// at once.
						if (!ev.jsGet_rc()) {
							return "";
						} else {
							newValue = ev.jsGet_change();
						}
					}
				}
				return newValue;
			}
		}
		return newValue;
	}

	public boolean isCursorOverridden() {
		return ActionValidator.overridesCursor(getViewer());
	}

	public Cursor getCursor() {
		// When the viewer overrides the cursor the tool cursor wins; otherwise visible fields show
		// a hand and invisible ones borrow the parent's cursor, which needs a parent.
		if (isCursorOverridden()) {
			return getToolCursor();
		}
		if (getWidgetModel().isVisible()) {
			return Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
		} else {
			return getParent().getCursor();
		}
	}

	public void modeChanged() {
		super.modeChanged();
		// Re-applies the cursor after a mode change so an override turns on or off.
		setCursor(getCursor());
	}

}
