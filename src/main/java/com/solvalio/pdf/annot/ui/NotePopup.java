/*
 * Shows an annotation's note text, author and date in a resizable popup menu, and for markup
 * annotations writes the edited text back when the popup hides. Child components are built lazily
 * by their getters, assembled in initialize, and filled from the annotation by refreshContent.
 * When the popup becomes visible, onPopupShow picks a size (the one remembered for this annotation
 * in the static sizeCache, or a default chosen by text length) and decides editability; hiding or
 * cancelling stores the current size back. Resizing is a press, drag, release sequence on the
 * bottom-right 15-pixel corner: press records screen-coordinate start data, drag derives the new
 * size from it, release clears it.
 */
package com.solvalio.pdf.annot.ui;

import com.solvalio.pdf.annotation.Annotation2;
import com.solvalio.pdf.annotations.MarkupAnnotation;
import com.solvalio.pdf.annotation.LineAnnotation;
import com.solvalio.pdf.annotation.LockableAnnotation;
import com.solvalio.pdf.annotation.PolygonDimension;
import com.solvalio.pdf.loupe.AccessibilityHelper;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.GeneralPath;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import com.solvalio.pdf.document.DocumentSignature;
import com.solvalio.pdf.stream.ObjectUtils;

public class NotePopup extends JPopupMenu implements KeyListener, MouseListener,
		PopupMenuListener, MouseMotionListener {
	private javax.swing.JPanel topPanel;
	private javax.swing.JPanel headerPanel;
	private javax.swing.JPanel footerPanel;
	private JTextArea textArea;
	private JScrollPane scrollPane;
	private javax.swing.JLabel closeLabel;
	private javax.swing.JLabel authorLabel;
	private javax.swing.JLabel dateLabel;
	protected Annotation2 annotation;
	protected AnnotationTool tool;
	/**
	 * Caller-granted permission only; isEditable combines it with document permissions and
	 * annotation locks.
	 */
	private boolean editAllowed = false;
	private DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
	
	/**
	 * Screen position of the press that started a corner resize; null when no resize is in
	 * progress, which is what mouseDragged checks.
	 */
	private Point pressPoint;
	/**
	 * Popup bounds captured at resize start; mouseDragged reads only its width and height.
	 */
	private Rectangle resizeBounds;
	/**
	 * Shared by all popups, keyed by the hex string of the annotation's hashCode and holding the
	 * last popup size, so annotations with equal hash codes share one entry.
	 */
	protected static Hashtable sizeCache = new Hashtable();
	
	/**
	 * Lower bound while dragging: shrinking a 250-wide popup by 300 pixels gives max(180, -50) =
	 * 180.
	 */
	private static final Dimension minSize = new Dimension(180, 80);
	private static final BasicStroke resizeStroke = new BasicStroke(2f);
	private final GeneralPath cornerPath = new GeneralPath();
	private static final Color gripColor = new Color(.5f, .5f, .5f, .7f);
	/**
	 * Cleared for good the first time the reflective pointer lookup throws; afterwards no pointer
	 * location is returned, corner presses start no resize and the grip is not painted.
	 */
	private static boolean mouseInfoAvailable = true;

	static {
		// Probe once whether java.awt.MouseInfo can be used
		getPointerLocation(null);
	}
	
	/**
	 * Forgets every remembered size, so each popup falls back to the length-based default on its
	 * next show.
	 */
	public static void clearSizeCache() {
		sizeCache.clear();
	}
	
	public NotePopup(Annotation2 ann, AnnotationTool tool, boolean allowEdit) {

		editAllowed = allowEdit;
		
		initialize(ann, tool);
	}
	
	/**
	 * The annotation must be set first because refreshContent reads it; refreshContent also
	 * creates the top panel and text area through their getters, so the add calls below reuse
	 * those instances. Mouse listeners go on the scroll pane as well as the popup because the
	 * scroll pane covers the centre, including the bottom-right corner.
	 */
	private void initialize(Annotation2 ann, AnnotationTool t) {
		annotation = ann;
		tool = t;
		refreshContent();

		addPopupMenuListener(this);
		setLayout(new BorderLayout());
		add(getTopPanel(), BorderLayout.NORTH);
		add(getScrollPane(), BorderLayout.CENTER);

		addMouseMotionListener(this);
		addMouseListener(this);
		getScrollPane().addMouseMotionListener(this);
		getScrollPane().addMouseListener(this);
	}

	/**
	 * The outer border is 3 pixels in the annotation colour, the inner 2 pixels in the header
	 * background; text is loaded only for markup annotations, and a null date leaves the date
	 * label unchanged.
	 */
	protected void refreshContent() {
		// Set the border color
		setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(annotation.getColor(), 3), BorderFactory.createLineBorder(getTopPanel().getBackground(), 2)));

		if (annotation instanceof MarkupAnnotation)
			getTextArea().setText(((MarkupAnnotation) annotation).getContents());
		// Set the date
		if (annotation.getDate() != null)
			getDateLabel().setText(dateFormat.format(annotation.getDate()));

		// Set the author
		getAuthorLabel().setText(ObjectUtils.toDisplayString(annotation.getTitle()));
	}

	/**
	 * Runs on each show. A remembered size is applied with setPopupSize; otherwise notes under 100
	 * characters get 200x160 and longer ones 250x200, so a 40-character note with no cache entry
	 * opens at 200x160. Focus is requested through invokeLater so it runs after the current event
	 * has been handled.
	 */
	protected void onPopupShow() {
		if (getTextArea().getDocument() != null) {

			Dimension size = (Dimension) sizeCache.get(Integer.toHexString(annotation.hashCode()));
			
			if (size != null) {
				setPopupSize(size);
			} else if (getTextArea().getDocument().getLength() < 100)
				setPreferredSize(new Dimension(200, 160));
			else
				setPreferredSize(new Dimension(250, 200));
		}
		
		getTextArea().setEditable(isEditable());
		refreshContent();

		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				getTextArea().requestFocus();
			}

		});

	}

	/**
	 * Registers the popup as mouse listener so that a click hides it and hovering underlines the
	 * x.
	 */
	public javax.swing.JLabel getCloseLabel() {
		if (closeLabel == null) {
			closeLabel = new javax.swing.JLabel("<html>x</html>");
			closeLabel.setFont(new Font("Arial", Font.BOLD, 16)); //$NON-NLS-1$
			closeLabel.addMouseListener(this);
		}
		return closeLabel;
	}

	public javax.swing.JLabel getAuthorLabel() {
		if (authorLabel == null) {
			authorLabel = new javax.swing.JLabel(""); //$NON-NLS-1$
		}
		return authorLabel;
	}

	public javax.swing.JLabel getDateLabel() {
		if (dateLabel == null) {
			dateLabel = new javax.swing.JLabel(""); //$NON-NLS-1$
		}
		return dateLabel;
	}

	/**
	 * This method initializes topPanel
	 * 
	 * @return javax.swing.JPanel
	 */
	private javax.swing.JPanel getTopPanel() {
		if (topPanel == null) {
			topPanel = new javax.swing.JPanel();
			topPanel.setLayout(new BorderLayout());
			topPanel.add(getHeaderPanel(), java.awt.BorderLayout.NORTH);
			topPanel.add(getFooterPanel(), java.awt.BorderLayout.CENTER);
		}
		return topPanel;
	}

	/**
	 * This method initializes footerPanel
	 * 
	 * @return javax.swing.JPanel
	 */
	protected javax.swing.JPanel getFooterPanel() {
		if (footerPanel == null) {
			footerPanel = new javax.swing.JPanel();
			footerPanel.setLayout(new BorderLayout());
			footerPanel.add(getDateLabel(), java.awt.BorderLayout.WEST);
		}
		return footerPanel;
	}

	/**
	 * This method initializes headerPanel
	 * 
	 * @return javax.swing.JPanel
	 */
	private javax.swing.JPanel getHeaderPanel() {
		if (headerPanel == null) {
			headerPanel = new javax.swing.JPanel();
			headerPanel.setLayout(new BorderLayout());
			headerPanel.add(getAuthorLabel(), java.awt.BorderLayout.WEST);
			headerPanel.add(getCloseLabel(), java.awt.BorderLayout.EAST);
		}
		return headerPanel;
	}

	/**
	 * This method initializes textArea
	 * 
	 * @return javax.swing.JTextArea
	 */
	protected JTextArea getTextArea() {
		if (textArea == null) {
			textArea = new JTextArea();
			AccessibilityHelper.makeAccessible(textArea);
			textArea.setText(""); //$NON-NLS-1$
			textArea.setEditable(true);
			textArea.setLineWrap(true);
			textArea.setWrapStyleWord(true);
			textArea.addKeyListener(this);
		}
		return textArea;
	}

	/**
	 * Editing needs every condition: the caller's permission, a document signature whose
	 * permission checker allows annotating, and an annotation that is neither read-only, locked,
	 * nor locked by isLocked. With no document signature, editing is refused.
	 */
	private boolean isEditable() {
		boolean ret = false;
		boolean isEditAllowed = false;
		DocumentSignature docsig = tool.getPageView().getDocumentSignature();
		if (docsig != null)
			isEditAllowed = docsig.getPermissionChecker().canAnnotate();
		
		if (editAllowed && isEditAllowed && !annotation.isReadOnly() && !annotation.isLocked() && !isLocked())
			ret = true;

		return ret;
	}

	/**
	 * Only the first matching type is checked: dimension lines, polygon dimensions and lockable
	 * annotations whose isEditableShape returns true count as locked, and every other type never
	 * does.
	 */
	private boolean isLocked() {
		boolean isLocked = false;
		if (annotation instanceof LineAnnotation) {
			isLocked = ((LineAnnotation) annotation).isDimension();
		} else if (annotation instanceof PolygonDimension) {
			isLocked = ((PolygonDimension) annotation).isPolygonDimension();
		} else if (annotation instanceof LockableAnnotation) {
			isLocked = ((LockableAnnotation) annotation).isEditableShape();
		}
		
		return isLocked;
	}
	/**
	 * This method initializes scrollPane
	 * 
	 * @return javax.swing.JScrollPane
	 */
	private JScrollPane getScrollPane() {
		if (scrollPane == null) {
			scrollPane = new JScrollPane();
			scrollPane.setViewportView(getTextArea());
		}

		return scrollPane;
	}

	/**
	 * Key events from the text area are received but not acted on.
	 */
	@Override
	public void keyPressed(KeyEvent e) {
	}

	@Override
	public void keyReleased(KeyEvent e) {
	}

	@Override
	public void keyTyped(KeyEvent e) {
	}

	/**
	 * Hiding fires popupMenuWillBecomeInvisible, which stores the size and the text.
	 */
	@Override
	public void mouseClicked(MouseEvent e) {
		if (e.getSource() == getCloseLabel()){
			setVisible(false);
		}
	}

	/**
	 * The glass pane is made visible with a hand cursor so that cursor shows over the close label;
	 * mouseExited and hiding undo it.
	 */
	@Override
	public void mouseEntered(MouseEvent e) {
		if (e.getSource() == getCloseLabel()) {			
			getRootPane().getGlassPane().setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			getRootPane().getGlassPane().setVisible(true);
			getCloseLabel().setText("<html><u>x</u></html>");
		}
	}

	@Override
	public void mouseExited(MouseEvent e) {
		if (e.getSource() == getCloseLabel()) {			
			getRootPane().getGlassPane().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			getRootPane().getGlassPane().setVisible(false);
			getCloseLabel().setText("<html>x</html>");
		}
	}

	/**
	 * The live pointer location, converted to popup coordinates, is tested instead of the event
	 * point because events also come from the scroll pane in its own coordinates. For a 250x200
	 * popup the grip region is x >= 235 and y >= 185; when no pointer location is available no
	 * resize starts.
	 */
	public void mousePressed(MouseEvent e){
		Point p = getPointerLocation(this);
		
		if (p != null &&
			p.x >= getWidth() - 15 &&
			p.y >= getHeight() - 15){
			pressPoint = e.getPoint();
			SwingUtilities.convertPointToScreen(pressPoint, this);

			resizeBounds = getBounds();
			Point topLeft = new Point(resizeBounds.x, resizeBounds.y);
			SwingUtilities.convertPointToScreen(topLeft, this);			
			resizeBounds.x = topLeft.x;
			resizeBounds.y = topLeft.y;
		}
		
		repaint();
	}
	
	/**
	 * Calls MouseInfo.getPointerInfo().getLocation() by reflection, and any exception disables the
	 * lookup for good. With a null component, as in the static probe, the point stays in screen
	 * coordinates; otherwise it is converted into that component's coordinates.
	 */
	private static Point getPointerLocation(NotePopup p) {
		if (!mouseInfoAvailable)
			return null;
		
		try {
			Class mouseInfoClazz = Class.forName("java.awt.MouseInfo"); //$NON-NLS-1$
			Method m = mouseInfoClazz.getMethod("getPointerInfo"); //$NON-NLS-1$
			Object pinfo = m.invoke(mouseInfoClazz);
			m = pinfo.getClass().getMethod("getLocation"); //$NON-NLS-1$
			Object ploc = m.invoke(pinfo);
			
			if (!(ploc instanceof Point))
				return null;
			
			Point p1 = (Point) ploc;
			if (p != null)
				SwingUtilities.convertPointFromScreen(p1, p);
			
			return p1;
		} catch (Exception e) {
			mouseInfoAvailable = false;
			return null;
		}
	}

	/**
	 * Draws two nested L-shaped strokes, 6 and 9 pixels long, anchored 10 pixels in from the
	 * bottom-right, on a copy of the Graphics so the translate and stroke do not affect later
	 * painting; skipped when resizing cannot start.
	 */
	protected void paintBorder(Graphics g){
		super.paintBorder(g);
		
		if (!mouseInfoAvailable)
			return;
		
		Graphics2D g2d = (Graphics2D) g.create();
		g2d.translate(getWidth() - 10, getHeight() - 10);
		
		g2d.setColor(gripColor);
		g2d.setStroke(resizeStroke);

		cornerPath.reset();
		cornerPath.moveTo(0, 6);
		cornerPath.lineTo(6, 6);
		cornerPath.lineTo(6, 0);
		g2d.draw(cornerPath);

		cornerPath.reset();
		cornerPath.moveTo(0, 9);
		cornerPath.lineTo(9, 9);
		cornerPath.lineTo(9, 0);
		g2d.draw(cornerPath);
	}
	
	/**
	 * Ends any resize so later drags no longer change the size.
	 */
	public void mouseReleased(MouseEvent e) {
		pressPoint = null;
		resizeBounds = null;

		repaint();
	}

	/**
	 * Shows the resize cursor inside the 15x15 bottom-right square; a null cursor makes the popup
	 * use its parent's cursor again.
	 */
	public void mouseMoved(MouseEvent e) {
		if (new Rectangle(getWidth() - 15, getHeight() - 15, 15, 15).contains(e.getPoint()))
			setCursor(java.awt.Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR));
		else
			setCursor(null);
	}

	/**
	 * Both points are in screen coordinates, so moving the popup does not skew the delta. Dragging
	 * right or down makes dx and dy negative and grows the popup: from 250x200, 30 right and 20
	 * down give 280x220.
	 */
	public void mouseDragged(MouseEvent e) {
		if (pressPoint != null){
			Point loc = e.getPoint();
			SwingUtilities.convertPointToScreen(loc, this);
			int dx = pressPoint.x - loc.x;
			int dy = pressPoint.y - loc.y;

			int nw = Math.max(minSize.width, resizeBounds.width - dx);
			int nh = Math.max(minSize.height, resizeBounds.height - dy);
			
			setPopupSize(nw, nh);
		}
	}

	/**
	 * Takes effect at the next show, when onPopupShow sets the text area's editability.
	 */
	public void setEditAllowed(boolean editAllowed) {
		this.editAllowed = editAllowed;
	}

	@Override
	public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
		onPopupShow();
	}

	/**
	 * Text is written back only for markup annotations, which also get the glass pane reset in
	 * case hovering the close label left it visible with a hand cursor.
	 */
	@Override
	public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
		sizeCache.put(Integer.toHexString(annotation.hashCode()), getSize());
		if (annotation instanceof MarkupAnnotation) {
			((MarkupAnnotation) annotation).setContents(getTextArea().getText());
			getRootPane().getGlassPane().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			getRootPane().getGlassPane().setVisible(false);
		}
		
	}

	/**
	 * Stores only the size; the text is not written here.
	 */
	@Override
	public void popupMenuCanceled(PopupMenuEvent e) {
		sizeCache.put(Integer.toHexString(annotation.hashCode()), getSize());
	}
}
