package com.solvalio.pdf.stream;

import com.solvalio.viewer.layout.Layoutable;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * Stacks visible components vertically, each at its preferred size, with vGap between them and
 * around the whole stack.
 */
public class SpacingLayout implements LayoutManager, Layoutable {
	
	private int alignment;
	private int hGap;
	private int vGap;

	public SpacingLayout(int alignment, int hGap, int vGap) {
		this.hGap = hGap;
		this.vGap = vGap;
		setAlignment(alignment);
	}
	
	public int getAlignment() {
		return alignment;
	}

	public void setAlignment(int alignment) {
		this.alignment = alignment;
	}
	
	
	public int getHGap() {
		return hGap;
	}
	
	public void setHGap(int gap) {
		hGap = gap;
	}
	
	public int getVGap() {
		return vGap;
	}
	
	public void setVGap(int gap) {
		vGap = gap;
	}

    /**
     * Adds the specified component to the layout. Not used by
     * this class.
     * @param name the name of the component
     * @param comp the component to be added
     */
    public void addLayoutComponent(String name, Component comp) {
    }

    /**
     * Removes the specified component from the layout. Not used by
     * this class.
     * @param comp the component to remove
     * @see       java.awt.Container#removeAll
     */
    public void removeLayoutComponent(Component comp) {
    }

    /**
     * Returns the preferred dimensions for this layout given the
     * <i>visible</i> components in the specified target container.
     * @param target the component which needs to be laid out
     * @return    the preferred dimensions to lay out the
     *                        subcomponents of the specified container
     */
    public Dimension preferredLayoutSize(Container target) {
        synchronized (target.getTreeLock()) {
            Dimension dim = new Dimension(0, 0);
            int nmembers = target.getComponentCount();
            boolean firstVisibleComponent = true;

            for (int i = 0; i < nmembers; i++) {
                Component m = target.getComponent(i);
                if (m.isVisible()) {
                    Dimension d = m.getPreferredSize();
                    dim.width = Math.max(dim.width, d.width);
                    if (firstVisibleComponent) {
                        firstVisibleComponent = false;
                    } else {
                        // The gap goes only between visible components, so hidden ones add no
                        // space.
                        dim.height += vGap;
                    }
                    dim.height += d.height;
                }
            }
            Insets insets = target.getInsets();
            // The gaps are counted on both sides, matching the margins used in layoutContainer.
            dim.width += insets.left + insets.right + hGap*2;
            dim.height += insets.top + insets.bottom + vGap*2;
            return dim;
        }
    }

    /**
     * Returns the minimum dimensions needed to layout the <i>visible</i>
     * components contained in the specified target container.
     * @param target the component which needs to be laid out
     * @return    the minimum dimensions to lay out the
     *                        subcomponents of the specified container
     */
    public Dimension minimumLayoutSize(Container target) {
        synchronized (target.getTreeLock()) {
            Dimension dim = new Dimension(0, 0);
            int nmembers = target.getComponentCount();

            for (int i = 0 ; i < nmembers ; i++) {
                Component m = target.getComponent(i);
                if (m.isVisible()) {
                    Dimension d = m.getMinimumSize();
                    dim.height += d.height;
                    dim.width = Math.max(dim.width, d.width);
                    
                    // Add some space
                    if (i > 0)
                    	dim.height += vGap;
                }
            }
            Insets insets = target.getInsets();
            dim.width += insets.left + insets.right + hGap*2;
            dim.height += insets.top + insets.bottom + vGap*2;
            return dim;
        }
    }

    /**
     * Lays out the container. Each visible component takes its preferred
     * size and is stacked vertically, centered horizontally unless the
     * alignment is 10, in which case it is placed at the left gap.
     * @param target the specified component being laid out
     * @see Container
     * @see       java.awt.Container#doLayout
     */
    public void layoutContainer(Container target) {
        synchronized (target.getTreeLock()) {
        	Insets insets = target.getInsets();
    	    int y = insets.top + vGap;
    	    
            int nmembers = target.getComponentCount();
            for (int i = 0 ; i < nmembers ; i++) {
                Component m = target.getComponent(i);
                if (m.isVisible()) {
                    Dimension d = m.getPreferredSize();
                    // Centered, but never left of the left gap when the container is narrower than
                    // the component.
                    int x = Math.max(hGap + insets.left, (target.getWidth() / 2) - (d.width / 2));
                    
                    // Alignment 10 means left-aligned; any other value centers.
                    if (alignment == 10)
                    	x = hGap + insets.left;
                    
                    m.setSize(d.width, d.height);
                    m.setLocation(x, y);
                    y += d.height + vGap;
                }
            }
        }
    }
}
