/*
 * Builds one check box per layer, stacked vertically, each wired to set its layer's visibility
 * when toggled, and records the boxes in a Hashtable keyed by Layer. countItems reads that table
 * while the boxes live in the panel, so addLayer and clear keep the two in step.
 */
package com.solvalio.viewer.panes.swing;

import com.solvalio.pdf.Layer;
import com.solvalio.pdf.loupe.PaneToolBarPanel;
import com.solvalio.pdf.outline.BasePane;
import com.solvalio.pdf.stream.ErrorMessages.Messages;
import com.solvalio.viewer.PdfViewer;
import com.solvalio.viewer.panes.LayersPanel;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;

/**
 * The layers pane: a check box per layer that shows or hides it.
 */
public class LayersPane extends BasePane implements LayersPanel {
	private final JPanel layerPanel = new JPanel();

	/**
	 * Keyed by the Layer object, and Hashtable refuses null keys, so addLayer needs a layer. A
	 * layer added twice replaces its entry here but leaves both boxes in the panel.
	 */
	private final Hashtable layerCheckBoxes = new Hashtable();

	public LayersPane(PdfViewer viewer, PaneToolBarPanel sideToolbar, JPanel cardPanel) {
		super(viewer, sideToolbar, cardPanel);
		setName("Layers"); //$NON-NLS-1$
		addTitleBar();
		layerPanel.setLayout(new BoxLayout(layerPanel, BoxLayout.Y_AXIS));
		JPanel top = new JPanel(new BorderLayout());
		// Putting the box panel at NORTH keeps the boxes at their preferred height at the top,
		// instead of stretching them over the view.
		top.add(layerPanel, BorderLayout.NORTH);
		add(new JScrollPane(top), BorderLayout.CENTER);
	}

	protected JToggleButton getPaneButton(PaneToolBarPanel bar) {
		return bar.getLayersButton();
	}

	protected String getTitle() {
		return Messages.BUNDLE.get("Layers"); //$NON-NLS-1$
	}

	protected int countItems() {
		return layerCheckBoxes.size();
	}

	/**
	 * @return the check boxes by layer
	 */
	public Hashtable getLayerCheckBoxes() {
		return layerCheckBoxes;
	}

	/**
	 * @return the panel holding the check boxes
	 */
	public JPanel getLayerPanel() {
		return layerPanel;
	}

	/**
	 * Adds a check box for the layer.
	 */
	public void addLayer(final Layer layer) {
		// The box starts from the layer's current visibility; later toggles write back to the
		// layer, not the other way round.
		final JCheckBox box = new JCheckBox(layer.getName(), layer.isVisible());
		box.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				layer.setVisible(box.isSelected());
			}
		});
		layerCheckBoxes.put(layer, box);
		layerPanel.add(box);
	}

	public void clear() {
		super.clear();
		layerCheckBoxes.clear();
		layerPanel.removeAll();
	}
}
