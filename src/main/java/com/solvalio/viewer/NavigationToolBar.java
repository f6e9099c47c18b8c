/*
 * Builds a fixed, non-floating Swing toolbar for the viewer with open, print, page navigation,
 * view history, fit, zoom, tool-mode, rotation and search controls. The constructor runs
 * initToolBar, which adds every control in one left-to-right order by calling lazy getters. Each
 * getter builds and configures its component on the first call and returns that same instance on
 * every later call, so outside code can reach the exact components on screen to attach listeners
 * or change their state. Labels and tooltips come from the Messages bundle and icons from
 * IconLoader at 24x24. Environment flags decide whether a flow layout is installed and whether
 * text in the zoom combo and page field is centered.
 */
package com.solvalio.viewer;

import com.solvalio.pdf.common.Environment;
import com.solvalio.pdf.stream.IconLoader;
import com.solvalio.pdf.stream.ErrorMessages.Messages;
import com.solvalio.pdf.loupe.ToolBarButton;
import com.solvalio.pdf.loupe.ToolBarSeparator;
import com.solvalio.pdf.loupe.ToolBarTextField;
import com.solvalio.pdf.loupe.ToolBarToggleButton;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;

import javax.accessibility.Accessible;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;

public class NavigationToolBar extends JToolBar {
	/**
	 * Every component field starts as null, meaning not built yet; only its matching getter
	 * assigns it, and it is never reset, so each control is created at most once.
	 */
	private JComboBox zoomCombo = null;
	private JButton openButton = null;
	private JButton printButton = null;
	private JButton zoomInButton = null;
	private JButton zoomOutButton = null;
	private ToolBarTextField pageNumberField = null;
	private JButton nextPageButton = null;
	private JButton previousPageButton = null;
	private JButton lastPageButton = null;
	private JButton firstPageButton = null;
	private JButton previousViewButton = null;
	private JButton nextViewButton = null;
	private JLabel totalPagesLabel = null;
	private JButton rotateCounterClockwiseButton = null;
	private JButton rotateClockwiseButton = null;
	private JButton actualSizeButton = null;
	private JButton fitPageButton = null;
	private JButton fitWidthButton = null;
	private JButton searchButton = null;	
	private JToggleButton zoomToolButton = null;	
	private JToggleButton loupeToolButton = null;
	private JToggleButton panAndZoomToolButton = null;
	private ToolBarSeparator firstSeparator = null;
	private ToolBarSeparator secondSeparator = null;
	private ToolBarSeparator thirdSeparator = null;
	private ToolBarSeparator fourthSeparator = null;
	
	
	/**
	 * Default constructor
	 */
	public NavigationToolBar() {
		// Because initToolBar calls every getter, all fields are filled once construction
		// finishes, and later getter calls only return existing instances.
		initToolBar();
	}

	private void initToolBar() {
		// A non-floatable toolbar cannot be dragged out of its container by the user.
		setFloatable(false);		
		
		// The custom layout is installed only when neither the native nor the compact layout flag
		// is set; otherwise the toolbar keeps the layout it was given by default. Zero gaps mean
		// the only spacing between controls comes from the struts and component borders added
		// below.
		if (!Environment.usesNativeLayout() && !Environment.usesCompactLayout()) {
			FlowLayout flowLayout = new FlowLayout(FlowLayout.LEFT);
			flowLayout.setHgap(0);
			flowLayout.setVgap(0);
			setLayout(flowLayout);
		}
		
		// Non-opaque, so the parent's background shows through behind the controls.
		setOpaque(false);		
		setRollover(true);
		// Rollover is set both through the property and through the client property, because some
		// look-and-feels read the client key instead of the toolbar flag.
		putClientProperty("JToolBar.isRollover", Boolean.TRUE);
		
		// The order of these add calls is the on-screen order. Separators split the groups, and
		// 2-pixel struts pad each side of the page field and of the zoom combo.
		this.add(getOpenButton());
		this.add(getPrintButton());
		this.add(getFirstSeparator());
		this.add(getFirstPageButton());
		this.add(getPrevPageButton());
		this.add(Box.createHorizontalStrut(2));
		this.add(getPageField());
		this.add(Box.createHorizontalStrut(2));
		// The page count label sits directly after the page field, so the two read as one unit
		// such as a page number followed by the total.
		this.add(getPageCountLabel());
		this.add(getNextPageButton());
		this.add(getLastPageButton());
		this.add(getPrevViewButton());
		this.add(getNextViewButton());
		this.add(getSecondSeparator());
		this.add(getActualSizeButton());
		this.add(getFitWidthButton());
		this.add(getFitPageButton());
		this.add(getThirdSeparator());
		this.add(getZoomOutButton());
		this.add(Box.createHorizontalStrut(2));
		this.add(getZoomCombo());
		this.add(Box.createHorizontalStrut(2));
		this.add(getZoomInButton());
		// The three tool toggles are added side by side but are not put in a ButtonGroup here, so
		// selecting one does not clear the others within this class.
		this.add(getZoomRectButton());
		this.add(getLoupeButton());
		this.add(getPanZoomButton());	
		this.add(getFourthSeparator());
		// Clockwise is added before counterclockwise, so the order on screen is the reverse of the
		// getter order in this file.
		this.add(getRotateCwButton());
		this.add(getRotateCcwButton());
		this.add(getSearchButton());
	}

	/**
	 * Returns the editable zoom combo, creating it once with a fixed 75-pixel width. When the
	 * centered-text flag is set, both the editor text and the drop-down entries are centered.
	 */
	public JComboBox getZoomCombo() {
		if (zoomCombo == null) {
			if (Environment.useCenteredText()) {
				//
				// The editor's text alignment is set again on every paint
				// so that it stays centered.
				//				
				zoomCombo = new JComboBox() {
					@Override
					public void paint(Graphics g) {
						//
						// Change alignment of text in the zoom combo component
						// every time it is painted.
						//
						int count = zoomCombo.getUI().getAccessibleChildrenCount(zoomCombo);
						// Walks the UI's accessible children and centers only the first JTextField
						// it finds, then stops. If no child is a text field, nothing changes and
						// painting still proceeds. The outer field is used rather than this; it
						// refers to this same combo once the assignment above has completed.
						for (int i = 0; i < count; i++) {
							Accessible acc = zoomCombo.getUI().getAccessibleChild(zoomCombo, i);
							if (acc instanceof JTextField) {
								((JTextField) acc).setHorizontalAlignment(SwingConstants.CENTER);
								break;
							}
						}

						// Paint the zoom combo component
						super.paint(g);
					}
				};
			} else {
				zoomCombo = new JComboBox();
			}
			
			// The height is read from the default preferred size before the combo is made
			// editable. Only the width is pinned. For example, a default of 120x24 gives minimum,
			// preferred and maximum sizes of 75x24, so the layout can neither stretch nor shrink
			// the combo.
			Dimension preferedSize = zoomCombo.getPreferredSize();
			
			zoomCombo.setEditable(true);
			zoomCombo.setMinimumSize(new Dimension(75, preferedSize.height));
			zoomCombo.setPreferredSize(new Dimension(75, preferedSize.height));
			zoomCombo.setMaximumSize(new Dimension(75, preferedSize.height));
			// Name and tooltip use the same localized string, so the component can be found by
			// name with the same text the user sees.
			zoomCombo.setName(Messages.bundle.getString("ZoomTo"));//$NON-NLS-1$
			zoomCombo.setToolTipText(Messages.bundle.getString("ZoomTo"));//$NON-NLS-1$
			
			if (Environment.useCenteredText()) {
				// Center the entries of the drop-down list as well
				zoomCombo.setRenderer(new  DefaultListCellRenderer() {
					@Override
					public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
						// The instanceof check leaves the component unchanged if the superclass
						// renderer ever returns something other than a label.
						Component comp = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

						if (comp instanceof JLabel) {
							((JLabel) comp).setHorizontalAlignment(SwingConstants.CENTER);
						}

						return comp;
					}
				});
			}
		}

		return zoomCombo;
	}

	/**
	 * Unlike most navigation buttons, the open button gets no applyStyle call, so it keeps
	 * ToolBarButton's default appearance.
	 */
	public JButton getOpenButton() {
		if (openButton == null) {
			openButton = new ToolBarButton();
			// Every icon in this toolbar is loaded by file name with the same 24x24 size argument.
			openButton.setIcon(IconLoader.loadIcon("open.png", "24x24")); //$NON-NLS-1$ //$NON-NLS-2$
			openButton.setName(Messages.bundle.getString("Open"));//$NON-NLS-1$
			openButton.setToolTipText(Messages.bundle.getString("Open"));//$NON-NLS-1$
		}
		return openButton;
	}

	public JButton getPrintButton() {
		if (printButton == null) {
			printButton = new ToolBarButton();
			printButton.setIcon(IconLoader.loadIcon("print.png", "24x24")); //$NON-NLS-1$ //$NON-NLS-2$
			printButton.setName(Messages.bundle.getString("Print"));//$NON-NLS-1$
			printButton.setToolTipText(Messages.bundle.getString("Print"));//$NON-NLS-1$
		}

		return printButton;
	}

	/**
	 * Each separator is its own instance, because a Swing component can belong to only one parent
	 * at a time. One shared separator would show up only at its last position.
	 */
	public ToolBarSeparator getFirstSeparator() {
		if (firstSeparator == null) {
			firstSeparator = new ToolBarSeparator(ToolBarSeparator.VERTICAL);
		}
		return firstSeparator;
	}

	public JButton getZoomInButton() {
		if (zoomInButton == null) {
			zoomInButton = new ToolBarButton();
			((ToolBarButton)zoomInButton).applyStyle(ToolBarButton.STYLE);
			// Clears any text the button may carry after styling, so only the icon remains
			// visible.
			zoomInButton.setText(""); //$NON-NLS-1$
			zoomInButton.setIcon(IconLoader.loadIcon("zoomin.png", "24x24")); //$NON-NLS-1$ //$NON-NLS-2$
			zoomInButton.setName(Messages.bundle.getString("ZoomIn"));//$NON-NLS-1$
			zoomInButton.setToolTipText(Messages.bundle.getString("ZoomIn"));//$NON-NLS-1$
		}

		return zoomInButton;
	}

	public JButton getZoomOutButton() {
		if (zoomOutButton == null) {
			zoomOutButton = new ToolBarButton();
			((ToolBarButton)zoomOutButton).applyStyle(ToolBarButton.STYLE);
			zoomOutButton.setText(""); //$NON-NLS-1$
			zoomOutButton.setIcon(IconLoader.loadIcon("zoomout.png", "24x24")); //$NON-NLS-1$ //$NON-NLS-2$
			zoomOutButton.setName(Messages.bundle.getString("ZoomOut"));//$NON-NLS-1$
			zoomOutButton.setToolTipText(Messages.bundle.getString("ZoomOut"));//$NON-NLS-1$
		}

		return zoomOutButton;
	}

	/**
	 * Creates the page number field once, with the same width-pinning approach as the zoom combo.
	 * The width is fixed at 45 pixels and the default preferred height is kept, so a default of
	 * 60x22 becomes 45x22 for all three sizes.
	 */
	public JTextField getPageField() {
		if (pageNumberField == null) {
			pageNumberField = new ToolBarTextField();
			Dimension preferredSize = pageNumberField.getPreferredSize();
			pageNumberField.setPreferredSize(new Dimension(45, preferredSize.height));
			pageNumberField.setMinimumSize(new Dimension(45, preferredSize.height));
			pageNumberField.setMaximumSize(new Dimension(45, preferredSize.height));
			pageNumberField.setName(Messages.bundle.getString("PageNumber"));//$NON-NLS-1$
			pageNumberField.setToolTipText(Messages.bundle.getString("PageNumber"));//$NON-NLS-1$
			
			// Centering happens only under the same environment flag that centers the zoom combo,
			// so the two text inputs stay consistent.
			if (Environment.useCenteredText()) {
				pageNumberField.setHorizontalAlignment(SwingConstants.CENTER);
			}
		}

		return pageNumberField;
	}

	/**
	 * Next page sets its empty text before applying the style, while previous page applies the
	 * style first; both end up showing only their icon unless the style itself sets text.
	 */
	public JButton getNextPageButton() {
		if (nextPageButton == null) {
			nextPageButton = new ToolBarButton();
			nextPageButton.setText(""); //$NON-NLS-1$
			((ToolBarButton)nextPageButton).applyStyle(ToolBarButton.STYLE);
			nextPageButton.setIcon(IconLoader.loadIcon("next.png", "24x24")); //$NON-NLS-1$ //$NON-NLS-2$
			nextPageButton.setName(Messages.bundle.getString("NextPage"));//$NON-NLS-1$
			nextPageButton.setToolTipText(Messages.bundle.getString("NextPage"));//$NON-NLS-1$
		}

		return nextPageButton;
	}

	public JButton getPrevPageButton() {
		if (previousPageButton == null) {
			previousPageButton = new ToolBarButton();
			((ToolBarButton)previousPageButton).applyStyle(ToolBarButton.STYLE);
			previousPageButton.setText(""); //$NON-NLS-1$
			previousPageButton.setIcon(IconLoader.loadIcon("previous.png", "24x24")); //$NON-NLS-1$ //$NON-NLS-2$
			previousPageButton.setName(Messages.bundle.getString("PreviousPage"));//$NON-NLS-1$
			previousPageButton.setToolTipText(Messages.bundle.getString("PreviousPage"));//$NON-NLS-1$
		}

		return previousPageButton;
	}

	public JButton getLastPageButton() {
		if (lastPageButton == null) {
			lastPageButton = new ToolBarButton();
			((ToolBarButton)lastPageButton).applyStyle(ToolBarButton.STYLE);
			lastPageButton.setIcon(IconLoader.loadIcon("last.png", "24x24")); //$NON-NLS-1$ //$NON-NLS-2$
			lastPageButton.setName(Messages.bundle.getString("LastPage"));//$NON-NLS-1$
			lastPageButton.setToolTipText(Messages.bundle.getString("LastPage"));//$NON-NLS-1$
		}

		return lastPageButton;
	}

	public ToolBarSeparator getSecondSeparator() {
		if (secondSeparator == null) {
			secondSeparator = new ToolBarSeparator(ToolBarSeparator.VERTICAL);
		}
		return secondSeparator;
	}

	public JButton getFirstPageButton() {
		if (firstPageButton == null) {
			firstPageButton = new ToolBarButton();
			((ToolBarButton)firstPageButton).applyStyle(ToolBarButton.STYLE);
			firstPageButton.setIcon(IconLoader.loadIcon("first.png", "24x24")); //$NON-NLS-1$ //$NON-NLS-2$
			firstPageButton.setName(Messages.bundle.getString("FirstPage"));//$NON-NLS-1$
			firstPageButton.setToolTipText(Messages.bundle.getString("FirstPage"));//$NON-NLS-1$
		}

		return firstPageButton;
	}

	/**
	 * The previous-view button starts disabled, and nothing in this class enables it. Enabling is
	 * left to whoever holds the button through this getter.
	 */
	public JButton getPrevViewButton() {
		if (previousViewButton == null) {
			previousViewButton = new ToolBarButton();
			((ToolBarButton)previousViewButton).applyStyle(ToolBarButton.STYLE);
			previousViewButton.setIcon(IconLoader.loadIcon("locprev.png", "24x24")); //$NON-NLS-1$ //$NON-NLS-2$
			previousViewButton.setName(Messages.bundle.getString("PreviousView"));//$NON-NLS-1$
			previousViewButton.setToolTipText(Messages.bundle.getString("PreviousView"));//$NON-NLS-1$
			previousViewButton.setEnabled(false);
		}

		return previousViewButton;
	}

	/**
	 * Like the previous-view button, this one starts disabled and is only enabled by outside code.
	 */
	public JButton getNextViewButton() {
		if (nextViewButton == null) {
			nextViewButton = new ToolBarButton();
			((ToolBarButton)nextViewButton).applyStyle(ToolBarButton.STYLE);
			nextViewButton.setIcon(IconLoader.loadIcon("locnext.png", "24x24")); //$NON-NLS-1$ //$NON-NLS-2$
			nextViewButton.setName(Messages.bundle.getString("NextView"));//$NON-NLS-1$
			nextViewButton.setToolTipText(Messages.bundle.getString("NextView"));//$NON-NLS-1$
			nextViewButton.setEnabled(false);
		}

		return nextViewButton;
	}

	public JLabel getPageCountLabel() {
		if (totalPagesLabel == null) {
			totalPagesLabel = new JLabel();
			// A 2-pixel empty left border separates the count text from the strut and the page
			// field before it.
			totalPagesLabel.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 0));
			totalPagesLabel.setOpaque(false);
			// The label starts empty; whoever updates it from outside supplies the page total.
			totalPagesLabel.setText(""); //$NON-NLS-1$
			// Calling getPageField here creates the field if it does not exist yet, so the
			// label always copies the field's font. This works even if the label is built first.
			totalPagesLabel.setFont(getPageField().getFont());
			totalPagesLabel.setName(Messages.bundle.getString("TotalPages"));//$NON-NLS-1$
			totalPagesLabel.setToolTipText(Messages.bundle.getString("TotalPages"));//$NON-NLS-1$
		}

		return totalPagesLabel;
	}

	/**
	 * Rotation buttons get the shared style and icon-only appearance, differing only in icon and
	 * localized key.
	 */
	public JButton getRotateCcwButton() {
		if (rotateCounterClockwiseButton == null) {
			rotateCounterClockwiseButton = new ToolBarButton();
			((ToolBarButton)rotateCounterClockwiseButton).applyStyle(ToolBarButton.STYLE);
			rotateCounterClockwiseButton.setIcon(IconLoader.loadIcon("rotccw.png", "24x24")); //$NON-NLS-1$ //$NON-NLS-2$
			rotateCounterClockwiseButton.setName(Messages.bundle.getString("RotateCounterClockwise"));//$NON-NLS-1$
			rotateCounterClockwiseButton.setToolTipText(Messages.bundle.getString("RotateCounterClockwise"));//$NON-NLS-1$
		}

		return rotateCounterClockwiseButton;
	}

	public JButton getRotateCwButton() {
		if (rotateClockwiseButton == null) {
			rotateClockwiseButton = new ToolBarButton();
			((ToolBarButton)rotateClockwiseButton).applyStyle(ToolBarButton.STYLE);
			rotateClockwiseButton.setIcon(IconLoader.loadIcon("rotcw.png", "24x24")); //$NON-NLS-1$ //$NON-NLS-2$
			rotateClockwiseButton.setName(Messages.bundle.getString("RotateClockwise"));//$NON-NLS-1$
			rotateClockwiseButton.setToolTipText(Messages.bundle.getString("RotateClockwise"));//$NON-NLS-1$
		}

		return rotateClockwiseButton;
	}

	/**
	 * Like open and print, the search button skips applyStyle, so its appearance can differ from
	 * the styled navigation buttons.
	 */
	public JButton getSearchButton() {
		if (searchButton == null) {
			searchButton = new ToolBarButton();
			searchButton.setIcon(IconLoader.loadIcon("find.png", "24x24"));//$NON-NLS-1$//$NON-NLS-2$
			searchButton.setName(Messages.bundle.getString("SearchText"));//$NON-NLS-1$
			searchButton.setToolTipText(Messages.bundle.getString("SearchText"));//$NON-NLS-1$
		}

		return searchButton;
	}

	/**
	 * The actual-size, fit-page and fit-width buttons set the icon before clearing the text, and
	 * all three share the same style.
	 */
	public JButton getActualSizeButton() {
		if (actualSizeButton == null) {
			actualSizeButton = new ToolBarButton();
			((ToolBarButton)actualSizeButton).applyStyle(ToolBarButton.STYLE);
			actualSizeButton.setIcon(IconLoader.loadIcon("fitactual.png", "24x24")); //$NON-NLS-1$ //$NON-NLS-2$
			actualSizeButton.setText(""); //$NON-NLS-1$
			actualSizeButton.setName(Messages.bundle.getString("ActualSize"));//$NON-NLS-1$
			actualSizeButton.setToolTipText(Messages.bundle.getString("ActualSize"));//$NON-NLS-1$
		}

		return actualSizeButton;
	}

	public JButton getFitPageButton() {
		if (fitPageButton == null) {
			fitPageButton = new ToolBarButton();
			((ToolBarButton)fitPageButton).applyStyle(ToolBarButton.STYLE);
			fitPageButton.setIcon(IconLoader.loadIcon("fitpage.png", "24x24")); //$NON-NLS-1$ //$NON-NLS-2$
			fitPageButton.setText(""); //$NON-NLS-1$
			fitPageButton.setName(Messages.bundle.getString("FitToPage"));//$NON-NLS-1$
			fitPageButton.setToolTipText(Messages.bundle.getString("FitToPage"));//$NON-NLS-1$
		}

		return fitPageButton;
	}

	/**
	 * The third separator divides the fit buttons from the zoom group.
	 */
	public ToolBarSeparator getThirdSeparator() {
		if (thirdSeparator == null) {
			thirdSeparator = new ToolBarSeparator(ToolBarSeparator.VERTICAL);
		}
		return thirdSeparator;
	}

	public JButton getFitWidthButton() {
		if (fitWidthButton == null) {
			fitWidthButton = new ToolBarButton();
			((ToolBarButton)fitWidthButton).applyStyle(ToolBarButton.STYLE);
			fitWidthButton.setIcon(IconLoader.loadIcon("fitwidth.png", "24x24")); //$NON-NLS-1$ //$NON-NLS-2$
			fitWidthButton.setText(""); //$NON-NLS-1$
			fitWidthButton.setName(Messages.bundle.getString("FitToWidth"));//$NON-NLS-1$
			fitWidthButton.setToolTipText(Messages.bundle.getString("FitToWidth"));//$NON-NLS-1$
		}

		return fitWidthButton;
	}	
	
	/**
	 * The zoom-rectangle toggle is cast to ToolBarToggleButton but styled with the ToolBarButton
	 * style constant. It is the only one of the three tool toggles that gets a style applied.
	 */
	public JToggleButton getZoomRectButton() {
		if (zoomToolButton == null) {
			zoomToolButton = new ToolBarToggleButton();		
			((ToolBarToggleButton) zoomToolButton).applyStyle(ToolBarButton.STYLE);		
			zoomToolButton.setIcon(IconLoader.loadIcon("zoomsel.png", "24x24")); //$NON-NLS-1$ //$NON-NLS-2$
			zoomToolButton.setName(Messages.bundle.getString("ZoomTool"));//$NON-NLS-1$
			zoomToolButton.setToolTipText(Messages.bundle.getString("ZoomTool"));//$NON-NLS-1$
		}

		return zoomToolButton;
	}
	
	/**
	 * The loupe toggle is created without applyStyle, so it keeps ToolBarToggleButton's default
	 * look.
	 */
	public JToggleButton getLoupeButton() {
		if (loupeToolButton == null) {
			loupeToolButton = new ToolBarToggleButton();		
			loupeToolButton.setIcon(IconLoader.loadIcon("loupe.png", "24x24")); //$NON-NLS-1$ //$NON-NLS-2$
			loupeToolButton.setName(Messages.bundle.getString("LoupeTool"));//$NON-NLS-1$
			loupeToolButton.setToolTipText(Messages.bundle.getString("LoupeTool"));//$NON-NLS-1$
		}

		return loupeToolButton;
	}

	/**
	 * The pan-and-zoom toggle is also unstyled. Its selected state is not tied to the other two
	 * tools inside this class.
	 */
	public JToggleButton getPanZoomButton() {
		if (panAndZoomToolButton == null) {
			panAndZoomToolButton = new ToolBarToggleButton();		
			panAndZoomToolButton.setIcon(IconLoader.loadIcon("panandzoom.png", "24x24")); //$NON-NLS-1$ //$NON-NLS-2$
			panAndZoomToolButton.setName(Messages.bundle.getString("PanAndZoomTool"));//$NON-NLS-1$
			panAndZoomToolButton.setToolTipText(Messages.bundle.getString("PanAndZoomTool"));//$NON-NLS-1$
		}
		
		return panAndZoomToolButton;
	}
	
	/**
	 * The fourth separator divides the tool toggles from the rotation and search buttons at the
	 * end of the toolbar.
	 */
	public ToolBarSeparator getFourthSeparator() {
		if (fourthSeparator == null) {
			fourthSeparator = new ToolBarSeparator(ToolBarSeparator.VERTICAL);
		}
		return fourthSeparator;
	}


}
