package com.solvalio.pdf.annot.ui;

import com.solvalio.pdf.annot.AnnotationSite;
import com.solvalio.pdf.annot.Selectable;
import com.solvalio.pdf.annot.SelectionStyle;
import com.solvalio.pdf.annotation.Annotation2;
import com.solvalio.pdf.document.DocumentSignature;
import com.solvalio.pdf.document.PageInfo;
import com.solvalio.pdf.loupe.PageComponent;
import com.solvalio.pdf.loupe.PageView;
import com.solvalio.pdf.stream.AnnotationUtils;
import com.solvalio.pdf.stream.IconLoader;
import com.solvalio.pdf.stream.ObjectUtils;
import com.solvalio.viewer.PdfViewer;
import com.solvalio.viewer.actions.AnnotationItem;
import com.solvalio.viewer.actions.AnnotationModel;
import com.solvalio.viewer.actions.TriggerActions;

import java.awt.BasicStroke;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.text.DateFormat;
import java.util.List;

public abstract class AnnotationTool extends PageComponent implements
		MouseListener, MouseMotionListener, Selectable {
	protected Annotation2 annotation;

	private AnnotationModel controller;
	protected double offsetX;
	protected double offsetY;

	protected boolean fullyVisible = false; 

	protected Point2D origin;
	
	private boolean popupEnabled = true;


	private static Cursor pointCursor;
	private static Cursor selectCursor;
	private static Cursor moveCursor;
	
	protected boolean selected = false;
	
	private String lastDetail = "";
	private String lastTitle = "";

	protected boolean suppressTip = true;

	protected void updateAnnotation() {
		annotation.updateAppearance();
	}

	protected AnnotationTool(Annotation2 annotation, Point2D origin, AnnotationModel controller) {
		this.annotation = annotation;
		this.controller = controller;
		setFocusable(false);
		this.setAutoscrolls(true);

		this.origin = origin;

		setCursor(getSelectCursor());
		initOffsets();
		// Hidden or no-view annotations keep a tool but start invisible.
		if (this.annotation.isHidden() || this.annotation.isNoView())
			setVisible(false);
		addMouseMotionListener(this);
		setToolTipText("");

	}
	
	protected NotePopup createPopupMenu() {
		return new NotePopup(annotation, this, false);
	}

	/**
	 * Move the annotations using the x,y offsets.  The offsets will be constrained to
	 * keep the annotation inside the page.
	 * @param x move x pixels
	 * @param y move y pixels
	 */
	protected void moveBy(int x, int y) {
		//Make sure the annotations stay within the boundaries of the page
	    int[] constrainOffset = constrainOffset(x, y);
		// The clamped offset is applied before syncing, so the annotation never receives an
		// off-page position.
		translateBy(constrainOffset[0], constrainOffset[1]);

		//Copy the bounds of this tool back to the annotation
		syncBounds();

		updateAnnotation();	
	}

	public int[] constrainOffset(int x, int y) {

		//Make sure the annotation isn't moved off of the left side of the page
		if (getBounds().x + x < 0)
			x = -getBounds().x;
		else if (getBounds().getMaxX() + x > getParent().getBounds().width)
			x = getParent().getBounds().width - (int) getBounds().getMaxX();

		//Make sure the annotation isn't moved off of the top of the page
		if (getBounds().y + y < 0)
			y = -getBounds().y;
		else if (getBounds().getMaxY() + y > getParent().getBounds().height)
			y = getParent().getBounds().height - (int) getBounds().getMaxY();
		return new int[] { x, y };
	}

	/**
	 * Recompute the annotation bounds from the position of a
	 * PageComponent
	 * @param pg page component
	 */
	public void fitInComponent(PageComponent pg) {
		//Offset of the page component in page space
		Point2D offset = new Point2D.Double(-pg.getX() / pg.getScale(),
				-pg.getY() / pg.getScale());

		Rectangle2D boundsInPage = offsetBounds(pg, offset);
		Rectangle boundsInComp = toParentBounds(pg, boundsInPage);

		//Shift the offset by half a unit where the computed bounds
		//fall short of this component's position
		boolean modified = false;
		// The half unit is added in component pixels before dividing by the scale. For example, pg
		// x -10 at scale 2 gives an offset of 5, and the shifted offset is 10.5 / 2 = 5.25.
		if (getBounds().x > boundsInComp.x) {
			offset.setLocation((-pg.getX() + 0.5) / pg.getScale(), offset.getY());
			modified = true;
		}

		if (getBounds().y > boundsInComp.y) {
			offset.setLocation(offset.getX(), (-pg.getY() + 0.5) / pg.getScale());
			modified = true;
		}
		if (modified)
			boundsInPage = offsetBounds(pg, offset);

		// Only the annotation is updated here; this component's bounds are left unchanged.
		annotation.setBounds(boundsInPage);
	}

	/**
	 * Convert annotation bounds in page space, widened by a one unit margin,
	 * to bounds in the parent of the page component.
	 * 
	 * @param pg page component
	 * @param toConvert bounds in page space
	 * @return the converted bounds
	 */
	private Rectangle toParentBounds(PageComponent pg, Rectangle2D toConvert) {
		Rectangle2D.Double toParentBounds = new Rectangle2D.Double(
				toConvert.getX() - origin.getX(),
				toConvert.getY() - origin.getY(), toConvert.getWidth(),
				toConvert.getHeight());

		// This uses the same one-unit margin as initOffsets, so the result can be compared with
		// this component's own bounds.
		double margin = 1.0;
		toParentBounds.x -= margin;
		toParentBounds.y -= margin;
		toParentBounds.width += 2.0 * margin;
		toParentBounds.height += 2.0 * margin;

		Rectangle boundsInComp = pg.getDisplayTransform()
				.createTransformedShape(toParentBounds).getBounds();
		boundsInComp
				.translate(pg.getX(), pg.getY());
		return boundsInComp;
	}

	/**
	 * Return a Rectangle2D in page space.  The rectangle2D is offset by a given point.
	 * @param pg 	PageComponent used to compute the page space
	 * @param offset 	Point to offset by
	 * @return the new rectangle
	 */
	private Rectangle2D offsetBounds(PageComponent pg, Point2D offset) {
		Rectangle2D boundsInPage = (Rectangle2D) annotation.getBounds().clone();
		boundsInPage.setRect(
				boundsInPage.getX() + offset.getX(),
				boundsInPage.getY() + offset.getY(),
				boundsInPage.getWidth(), 
				boundsInPage.getHeight());
		
		AffineTransform at = pg.getPageTransform();
		if (!at.isIdentity())
			boundsInPage = at.createTransformedShape(boundsInPage).getBounds2D();
		
		return boundsInPage;
	}

	/**
	 * Set the bounds of this AnnotationTool.  Update the annotation to
	 * match.
	 */
	public void setScaledBounds(int xpos, int ypos, int width, int height,
			double scale) {
		
		// The annotation is synced after the component bounds change, because syncBounds reads the
		// page bounds.
		super.setScaledBounds(xpos, ypos, width, height, scale);
		
		syncBounds();
		updateAnnotation();
	}

	/**
	 * Set the bounds of this AnnotationTool.  Update the annotation to
	 * match.
	 */
	public void applyBounds(Rectangle rect) {
		setBounds(rect);

		AffineTransform at = null;
		if (getParent() != null && getParent() instanceof PageComponent)
			at = ((PageComponent) getParent()).getBoundsTransform();
		
		// Page bounds are converted only when the parent supplies a non-identity bounds transform,
		// and only then is the transform refreshed.
		if (at != null && !at.isIdentity()) {
			setPageBounds(at.createTransformedShape(rect)
					.getBounds2D());
			refreshTransform();
		} else
			setPageBounds(rect);

		syncBounds();
		updateAnnotation();
	}

	public void setOrigin(Point2D origin) {
		this.origin = origin;
	}

	public Point2D getOrigin() {
		return origin;
	}

	public void initOffsets() {
		Rectangle2D actualBounds = annotation.getBounds();
		Rectangle2D.Double boundsPlusEncompassedBorderPaint = new Rectangle2D.Double(
				actualBounds.getX() - origin.getX(), 
				actualBounds.getY() - origin.getY(), 
				actualBounds.getWidth(), actualBounds.getHeight());

		// One unit margin around the annotation
		double margin = 1.0;
		boundsPlusEncompassedBorderPaint.x -= margin;
		boundsPlusEncompassedBorderPaint.y -= margin;
		boundsPlusEncompassedBorderPaint.width += 2.0 * margin;
		// The one-unit margin gives the annotation's border paint room inside the component, so
		// offsetX and offsetY always come out as 1. For example, annotation x 100 with origin x 40
		// gives page bounds x 59 and width plus 2, and offsetX = 60 - 59 = 1.
		boundsPlusEncompassedBorderPaint.height += 2.0 * margin;

		offsetX = (actualBounds.getX() - origin.getX())
				- boundsPlusEncompassedBorderPaint.x;
		offsetY = (actualBounds.getY() - origin.getY())
				- boundsPlusEncompassedBorderPaint.y;

		setPageBounds(boundsPlusEncompassedBorderPaint);

		updateComponentBounds();
	}
	
	/**
	 * Fits this component to the annotation's bounds again, after the annotation changed them.
	 */
	public void updateBounds() {
		initOffsets();
		repaint();
	}

	/**
	 * Set the annotation bounds from the page bounds of this component
	 */
	protected void syncBounds() {
		Rectangle2D bounds = getPageBounds();
		Rectangle2D.Double rect = new Rectangle2D.Double();
		double margin = 1.0;
		
		// This undoes the margin added in initOffsets. For example, page bounds x 59 and width 52
		// give annotation x 60 + origin.x and width 50.
		rect.x = bounds.getX() + margin;
		rect.y = bounds.getY() + margin;
		rect.width = bounds.getWidth() - margin * 2.0;
		rect.height = bounds.getHeight() - margin * 2.0;

		offsetX = rect.getX() - bounds.getX();
		offsetY = rect.getY() - bounds.getY();

		rect.x += origin.getX();
		rect.y += origin.getY();
		// Page bounds narrower than two units would give a negative size, so width and height are
		// clamped to 0.
		rect.width = Math.max(rect.width, 0);
		rect.height = Math.max(rect.height, 0);

		annotation.setBounds(rect);
	}

	public AnnotationSite getAnnotation() {
		return annotation;
	}
	
	private String buildTooltipHtml(String title, String detail) {
		StringBuffer buf = new StringBuffer("<html>"); //$NON-NLS-1$
		if (!ObjectUtils.isEmpty((Object) title)) {
			buf.append(new StringBuffer(String.valueOf(title)).append("<br>").toString()); //$NON-NLS-1$
			buf.append("<HR NOSHADE  WIDTH=\"100%\" SIZE=\"2\">");
		}

		if (!ObjectUtils.isEmpty((Object) detail)) {
			com.solvalio.pdf.annotation.AnnotationUtils.appendHtmlText(buf, detail);
		}
		buf.append("</html>");  //$NON-NLS-1$
		
		return buf.toString();
	}

	public String getToolTipText() {
		// The first call after construction always returns null and clears the flag, so no tip is
		// shown on the initial query.
		if (suppressTip) {
			suppressTip = false;
			return null;
		}
		if (annotation != null) {
			String newTitle = ObjectUtils.nullToEmpty(annotation.getTitle());
			String newDetail = getContentText();
			// A dated annotation shows "title - date" using the default locale's short date
			// format.
			if (annotation.getDate() != null) {
				DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);
				newTitle = new StringBuffer(String.valueOf(newTitle)).append(" - ")
						.append(df.format(annotation.getDate())).toString();
			}
			// The HTML is rebuilt only when the title or detail changes; otherwise the cached
			// client property is returned.
			if (!ObjectUtils.areEqual(newTitle, lastTitle)
					|| !ObjectUtils.areEqual(newDetail, lastDetail)) {
				lastTitle = newTitle;
				lastDetail = newDetail;
				String newTip = buildTooltipHtml(newTitle, newDetail);
				// An empty title and an empty detail produce only the wrapper tags, which are
				// treated as having no tooltip.
				if (newTip.equals("<html></html>")) { //$NON-NLS-1$
					putClientProperty("ToolTipText", null); //$NON-NLS-1$
					return null;
				}
				
				putClientProperty("ToolTipText", newTip);  //$NON-NLS-1$
				return newTip;
			}
			return (String) getClientProperty("ToolTipText"); //$NON-NLS-1$
		}
		// An empty string, not null, is returned when there is no annotation.
		return ""; //$NON-NLS-1$
	}

	protected String getContentText() {
		return annotation.getContents();
	}

	protected boolean isMovable() {
		if (annotation.isNoRotate())
			return false;
		return true;
	}

	protected boolean isEditable() {
		if (annotation.isNoZoom())
			return false;
		return true;
	}

	public void mouseEntered(MouseEvent event) {
		TriggerActions triggers = getAnnotation().getTriggerActions();
		if (triggers != null)
			//Add the mouseEntered events to the handler
			addAllToController(triggers.getEnterActions());
	}

	public void mouseExited(MouseEvent event) {
		TriggerActions triggers = getAnnotation().getTriggerActions();
		if (triggers != null)
			//Add the mouseExited events to the handler
			addAllToController(triggers.getExitActions());
	}

	public void mousePressed(MouseEvent event) {
		TriggerActions triggers = getAnnotation().getTriggerActions();
		if (triggers != null)
			//Add the mousePressed events to the handler
			addAllToController(triggers.getPressActions());

		//Determine if this annotation is fully visible when the mouse is down.
		//This is used to determine if the viewport should be brought into an
		//annotations space once the mouse starts to drag the annotation.
		Rectangle bounds = getBounds();
		// The component bounds are relative to the parent, so they are shifted into the
		// coordinates of the viewport's view rect.
		bounds.translate(getParent().getX(), getParent().getY());
		fullyVisible = getViewer().getScrollPane().getViewport().getViewRect()
				.contains(bounds);
	}

	public void mouseReleased(MouseEvent event) {
		TriggerActions triggers = getAnnotation().getTriggerActions();
		if (triggers != null)
			//Add the mouseReleased events to the controller
			addAllToController(triggers.getReleaseActions());

		// Release triggers are queued first, then the annotation's own actions.
		if (getAnnotation().getActions() != null) {
			addAllToController(getAnnotation().getActions());
		}
	}

	public void mouseClicked(MouseEvent event) {
		// Only a double click with the first button opens the popup.
		if ((event.getModifiers() & InputEvent.BUTTON1_MASK) > 0) {
			if(event.getClickCount() == 2) {
				showPopupAt(event.getX(), event.getY());
			}
		}
	}
	
	/**
	 * Every element must be an AnnotationItem, or the cast fails. A null list or a null controller
	 * adds nothing.
	 */
	public void addAllToController(java.util.List list) {

		if (list != null && controller != null) {
			for (int i = 0; i < list.size(); i++) {
				AnnotationItem item = (AnnotationItem) list
						.get(i);
				controller.performAction(item);
			}
		}
	}

	public PdfViewer getViewer() {
		// The controller is assumed to be a PdfViewer; any other model fails the cast.
		return (PdfViewer) controller;
	}

	protected PageView getPageView() {
		for (Container c = getParent(); c != null; c = c.getParent()) {
			if (c instanceof PageView)
				return (PageView) c;
		}
		return null;
	}

	public PageInfo getPage() {
		PageView pv = getPageView();
		if (pv != null)
			return pv.getPage();
		return null;
	}

	public int getPageIndex() {
		PageInfo page = getPage();
		if (page != null)
			return page.getPageIndex();
		// -1 means the tool is not inside a PageView.
		return -1;
	}

	public void showPopupAt(int x, int y) {
		showMenuAt(this, x, y);
	}

	public void showMenuAt(AnnotationTool tool, int x, int y) {
		// If popups are disabled or createPopupMenu returns null, nothing is shown.
		if (popupEnabled) {
			NotePopup menu = createPopupMenu();
			if (menu != null)
				menu.show(tool, x, y);
		}
	}

    public void paint(Graphics gr) {
        // Honor PDF document transformation
        Graphics2D g = (Graphics2D) gr;
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
				RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_RENDERING,
				RenderingHints.VALUE_RENDER_QUALITY);
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS,
				RenderingHints.VALUE_FRACTIONALMETRICS_ON);

		AffineTransform oldTransform = g.getTransform();
        g.transform(getDisplayTransform());
		
		//Draw the contents of this annotation
        g.translate(offsetX, offsetY);
        annotation.draw(g);
        // The transform is restored before the selection is drawn, so the selection outline is in
        // component pixels.
        g.setTransform(oldTransform);
		if (isSelected()) {
			paintSelection(g);
		}
	}
	
	protected boolean hasSelectionStyle() {
		if (SelectionStyle.getStroke() == null
				|| SelectionStyle.getColor() == null) {
			return false;
		}
		return true;
	}
	
	public void paintSelection(Graphics2D g2d ) {
		if (hasSelectionStyle()) {
			g2d.clipRect(0,0,getWidth(),getHeight());
			Stroke oldStroke = g2d.getStroke();
			BasicStroke selectStroke = SelectionStyle.getStroke();
			g2d.setStroke(selectStroke);
			g2d.setColor(SelectionStyle.getColor());
			// The rectangle is inset by half the stroke width so that the whole stroke stays
			// inside the clip. For example, a 2-pixel stroke draws at 1,1 with size width-2 by
			// height-2.
			g2d.draw(new Rectangle2D.Double(selectStroke.getLineWidth() / 2.0f, selectStroke.getLineWidth() / 2.0f, getWidth() - selectStroke.getLineWidth(), getHeight() - selectStroke.getLineWidth()));
			g2d.setStroke(oldStroke);
		}
	}
	
	/**
	 * Cursors are static, so they are created once and shared by all tools. The Point is the
	 * cursor hotspot.
	 */
	protected Cursor getPointCursor() {
		if (pointCursor == null)
			pointCursor = IconLoader
					.createCursor("point.png", new Point(5, 0), "16x16"); //$NON-NLS-1$ //$NON-NLS-2$
		return pointCursor;
	}
	
	/**
	 * The cursor of a tool that acts on a click (links, form fields).
	 */
	protected Cursor getToolCursor() {
		return getPointCursor();
	}

	/**
	 * Readies a tool for the page: a transparent overlay the annotation paints itself on.
	 */
	protected void initTool() {
		setOpaque(false);
	}

	protected Cursor getSelectCursor() {
		if (selectCursor == null)
			selectCursor = IconLoader
					.createCursor("select.png", new Point(6, 5), null); //$NON-NLS-1$
		return selectCursor;
	}
	
	protected Cursor getMoveCursor() {
		if (moveCursor == null)
			moveCursor = IconLoader
					.createCursor("move.png", new Point(6, 5), null); //$NON-NLS-1$
		return moveCursor;		
	}
	
	public void mouseDragged(MouseEvent event) {
		// While the annotation stays within the page vertically and was fully
		// visible when pressed, scroll it back into view if it leaves the viewport.
		if( getBounds().y >= 0 && getBounds().getMaxY() <= getParent().getBounds().height) {								
			if (fullyVisible) {
				Rectangle bounds = getBounds();
				bounds.translate(getParent().getX(), getParent().getY());
				if (!getViewer().getScrollPane().getViewport().getViewRect()
						.contains(bounds)) {
					// The rectangle is in this component's coordinates, so the whole tool is
					// scrolled into view.
					scrollRectToVisible(new Rectangle(0, 0, getBounds().width,
							getBounds().height));
					// The viewport is repainted at once so that the scrolled view keeps up with
					// the drag.
					getViewer()
							.getScrollPane()
							.getViewport()
							.paintImmediately(
									getViewer().getScrollPane().getViewport()
											.getVisibleRect().getBounds());
				}
			}
		}
	}

	public void mouseMoved(MouseEvent event) {
	}

	public double getOffsetX() {
		return offsetX;
	}

	public double getOffsetY() {
		return offsetY;
	}
	
	public void setSelected(boolean b) {
		selected = b;
		repaint();
	}
	
	public boolean isSelected() {
		return selected;
	}
	
	public void setPopupEnabled(boolean enable) {
		popupEnabled = enable;
	}
	
	public boolean isPopupEnabled() {
		return popupEnabled;
	}

	public void refreshView() {
		updateAnnotation();
		repaint();
	}

	/**
	 * Called by the viewer when one of its tools starts or ends.
	 */
	public void modeChanged() {
	}
	
	protected boolean canAccept(DocumentSignature signature) {
		// Changes are refused for read-only or locked annotations, or when the signature does not
		// permit them.
		if (annotation.isReadOnly() || annotation.isLocked() || !AnnotationUtils.permitsChanges(signature))
			return false;
		return true;
	}
}
