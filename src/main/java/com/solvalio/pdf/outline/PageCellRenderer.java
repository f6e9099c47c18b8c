/*
 * Renders a cell of a thumbnail list: the Thumbnail's image scaled into an inner component, with
 * the 1 based list index as a label under it. getListCellRendererComponent stores the thumbnail
 * and index in fields that the inner component's paintComponent reads later, so it must run before
 * each cell is painted. When a PageView is set and its page index equals the cell's index, the
 * viewport's visible rectangle is scaled onto the thumbnail and outlined in red.
 */
package com.solvalio.pdf.outline;

import com.solvalio.pdf.loupe.PageView;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;

/**
 * Draws a page thumbnail with its page number under it. On the thumbnail of
 * the page shown in the viewer, a red box marks the part of it in view.
 */
public class PageCellRenderer extends JPanel implements ListCellRenderer {
	private PageView pageInfo;

	private PageModel.Thumbnail thumbnail;

	private int index;

	private final JLabel label = new JLabel("", SwingConstants.CENTER); //$NON-NLS-1$

	private final JComponent image = new JComponent() {
		protected void paintComponent(Graphics g) {
			paintThumbnail((Graphics2D) g, getWidth(), getHeight());
		}
	};

	public PageCellRenderer() {
		super(new BorderLayout(0, 2));
		setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
		setOpaque(true);
		add(image, BorderLayout.CENTER);
		add(label, BorderLayout.SOUTH);
	}

	/**
	 * Sets the page view whose visible part is marked.
	 */
	public void setPageInfo(PageView page) {
		pageInfo = page;
	}

	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
			boolean cellHasFocus) {
		thumbnail = (PageModel.Thumbnail) value;
		this.index = index;
		label.setText(Integer.toString(index + 1));
		setBackground(isSelected ? list.getSelectionBackground() : list.getBackground());
		label.setForeground(isSelected ? list.getSelectionForeground() : list.getForeground());
		// Without a fixed cell width a 100 pixel cell is assumed, and the cell stays square until
		// an image exists.
		int width = list.getFixedCellWidth() > 0 ? list.getFixedCellWidth() : 100;
		int height = width;
		if (thumbnail.getImage() != null) {
			// Keeps the image's aspect ratio in the width less the 8 pixels of border, e.g. width
			// 100 and a 200x300 image give 300*92/200+8 = 146; Math.max stops a zero width image
			// dividing by zero.
			height = thumbnail.getImage().getHeight() * (width - 8) / Math.max(1, thumbnail.getImage().getWidth()) + 8;
		}
		// Takes back the 4 pixel border on each side.
		image.setPreferredSize(new Dimension(width - 8, height - 8));
		return this;
	}

	private void paintThumbnail(Graphics2D g, int w, int h) {
		if (thumbnail == null) {
			return;
		}
		if (thumbnail.getImage() != null) {
			g.drawImage(thumbnail.getImage(), 0, 0, w, h, null);
		} else {
			g.setColor(Color.white);
			g.fillRect(0, 0, w, h);
		}
		g.setColor(Color.gray);
		g.drawRect(0, 0, w - 1, h - 1);
		// A zero width view would make the scale factors below infinite.
		if (pageInfo != null && pageInfo.getPage().getPageIndex() == index && pageInfo.getWidth() > 0
				&& pageInfo.getParent() != null && pageInfo.getViewer() != null) {
			Rectangle view = pageInfo.getViewer().getScrollPane().getViewport().getViewRect();
			// Only the part of the page inside the viewport is marked; an empty intersection draws
			// nothing.
			Rectangle r = view.intersection(pageInfo.getBounds());
			if (!r.isEmpty()) {
				double fx = (double) w / pageInfo.getWidth();
				double fy = (double) h / pageInfo.getHeight();
				g.setColor(Color.red);
				g.setStroke(new BasicStroke(2f));
				// The box is made relative to the page's origin before scaling, and is kept at
				// least 1 pixel wide and high.
				g.drawRect((int) ((r.x - pageInfo.getX()) * fx), (int) ((r.y - pageInfo.getY()) * fy),
						Math.max(1, (int) (r.width * fx) - 1), Math.max(1, (int) (r.height * fy) - 1));
			}
		}
	}
}
