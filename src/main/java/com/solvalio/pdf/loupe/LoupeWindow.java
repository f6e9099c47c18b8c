package com.solvalio.pdf.loupe;

import com.solvalio.pdf.stream.ErrorMessages.Messages;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;

/**
 * The loupe window: the magnified part of the page above, and below it a
 * zoom slider between - and + buttons and a percent field.
 */
public class LoupeWindow extends JDialog {
	private final JPanel loupePanel = new JPanel(new BorderLayout());

	/**
	 * No scroll bars, so only the part that fits the 320 by 160 view shows.
	 */
	private final JScrollPane scrollPane = new JScrollPane(loupePanel, ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER,
			ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

	private final JPanel detailsPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 2, 2));

	/**
	 * Zoom in percent from 100 to 6400, starting at 100 to match the field's first text.
	 */
	private final JSlider zoomSlider = new JSlider(100, 6400, 100);

	private final JButton magLessButton = new JButton("-"); //$NON-NLS-1$

	private final JButton magMoreButton = new JButton("+"); //$NON-NLS-1$

	private final JTextField zoomField = new JTextField("100%", 5); //$NON-NLS-1$

	private LoupeWindow(Window owner) {
		// Modeless, so the viewer stays usable while the loupe is open.
		super(owner, Messages.BUNDLE.get("LoupeTool"), Dialog.ModalityType.MODELESS); //$NON-NLS-1$
		scrollPane.setPreferredSize(new Dimension(320, 160));
		detailsPanel.add(magLessButton);
		detailsPanel.add(zoomSlider);
		detailsPanel.add(magMoreButton);
		detailsPanel.add(zoomField);
		getContentPane().add(scrollPane, BorderLayout.CENTER);
		getContentPane().add(detailsPanel, BorderLayout.SOUTH);
		// Closing disposes the window rather than hiding it.
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		// pack must follow the adds and the preferred size, or the window is sized without them.
		pack();
	}

	/**
	 * @return a loupe window owned by the given window
	 */
	public static LoupeWindow forWindow(Window owner) {
		return new LoupeWindow(owner);
	}

	/**
	 * @return the panel that holds the magnified page
	 */
	public JPanel loupePanel() {
		return loupePanel;
	}

	/**
	 * @return the visible area of the magnified page
	 */
	public JScrollPane loupeContainer() {
		// Returns the same pane as scrollPane().
		return scrollPane;
	}

	public JScrollPane scrollPane() {
		return scrollPane;
	}

	/**
	 * @return the panel with the zoom controls
	 */
	public JPanel getDetailsPanel() {
		return detailsPanel;
	}

	/**
	 * @return the zoom slider, in percent
	 */
	public JSlider zoomSlider() {
		return zoomSlider;
	}

	public JButton magLessButton() {
		return magLessButton;
	}

	public JButton magMoreButton() {
		return magMoreButton;
	}

	public JTextField zoomField() {
		return zoomField;
	}
}
