/*
 * Builds the modeless search window and gives out its controls through getters. It adds no
 * listeners itself, so whoever calls create must attach actions to the buttons, field and list,
 * and must fill the labels and the result list. The constructor lays out three bands in a bordered
 * BorderLayout: the find row, options and counts at the top, the scrolling result list in the
 * middle, and Previous, Next and Close at the bottom. The constructor is private, so a window is
 * made only through the static factory.
 */
package com.solvalio.pdf.loupe;

import com.solvalio.pdf.stream.ErrorMessages.Messages;
import com.solvalio.viewer.PdfViewer;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

/**
 * The search window: the text to find with its options, the search button,
 * the counts while searching, the list of results and buttons to step
 * through them. The search controller drives it.
 */
public class SearchDialog extends JDialog {
	private final JPanel contentPanel = new JPanel(new BorderLayout(5, 5));

	private final JTextField searchField = new JTextField(20);

	private final JCheckBox matchCaseCheckBox = new JCheckBox(Messages.BUNDLE.get("MatchCase")); //$NON-NLS-1$

	private final JCheckBox wholeWordCheckBox = new JCheckBox(Messages.BUNDLE.get("WholeWordsOnly")); //$NON-NLS-1$

	private final JCheckBox searchAnnotationsCheckBox = new JCheckBox(Messages.BUNDLE.get("SearchAnnotations")); //$NON-NLS-1$

	private final JButton searchButton = new JButton(Messages.BUNDLE.get("Search")); //$NON-NLS-1$

	private final JButton cancelButton = new JButton(Messages.BUNDLE.get("Cancel")); //$NON-NLS-1$

	private final JButton previousButton = new JButton(Messages.BUNDLE.get("Previous")); //$NON-NLS-1$

	private final JButton nextButton = new JButton(Messages.BUNDLE.get("Next")); //$NON-NLS-1$

	private final JButton closeButton = new JButton(Messages.BUNDLE.get("Close")); //$NON-NLS-1$

	/**
	 * Each label starts as a single space rather than empty, so it keeps a text line's height and
	 * the counts row does not collapse or jump when text is first set.
	 */
	private final JLabel pageLabel = new JLabel(" "); //$NON-NLS-1$

	private final JLabel textOccurrencesLabel = new JLabel(" "); //$NON-NLS-1$

	private final JLabel annotationOccurrencesLabel = new JLabel(" "); //$NON-NLS-1$

	/**
	 * The model is a DefaultListModel, so callers can cast getModel() to it to add and clear
	 * results.
	 */
	private final JList resultList = new JList(new DefaultListModel());

	private SearchDialog(Window owner) {
		// Modeless, so the viewer stays usable while the window is open; the title puts the
		// program name after the localized caption.
		super(owner, Messages.BUNDLE.get("SearchText") + " - " + PdfViewer.getProgramName(), Dialog.ModalityType.MODELESS); //$NON-NLS-1$ //$NON-NLS-2$
		contentPanel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));

		JPanel top = new JPanel(new BorderLayout(5, 5));
		JPanel findRow = new JPanel(new BorderLayout(5, 0));
		findRow.add(new JLabel(Messages.BUNDLE.get("Find")), BorderLayout.WEST); //$NON-NLS-1$
		findRow.add(searchField, BorderLayout.CENTER);
		JPanel findButtons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 2, 0));
		findButtons.add(searchButton);
		findButtons.add(cancelButton);
		// Search and Cancel sit east of the field, which takes the row's spare width.
		findRow.add(findButtons, BorderLayout.EAST);
		top.add(findRow, BorderLayout.NORTH);
		JPanel options = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
		options.add(matchCaseCheckBox);
		options.add(wholeWordCheckBox);
		options.add(searchAnnotationsCheckBox);
		top.add(options, BorderLayout.CENTER);
		JPanel counts = new JPanel(new GridLayout(1, 3, 5, 0));
		counts.add(pageLabel);
		counts.add(textOccurrencesLabel);
		counts.add(annotationOccurrencesLabel);
		top.add(counts, BorderLayout.SOUTH);
		contentPanel.add(top, BorderLayout.NORTH);

		resultList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		JScrollPane results = new JScrollPane(resultList);
		// The preferred size of the scroll pane gives the centre band its size when pack runs; the
		// other bands take only their own preferred height.
		results.setPreferredSize(new Dimension(460, 260));
		contentPanel.add(results, BorderLayout.CENTER);

		JPanel bottom = new JPanel(new FlowLayout(FlowLayout.RIGHT, 4, 0));
		bottom.add(previousButton);
		bottom.add(nextButton);
		bottom.add(closeButton);
		contentPanel.add(bottom, BorderLayout.SOUTH);

		setContentPane(contentPanel);
		// With DO_NOTHING_ON_CLOSE the title bar close button does nothing by itself, so closing
		// is up to whoever adds a window listener or an action to the Close button.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		pack();
	}

	/**
	 * @return a search window owned by the given window
	 */
	public static SearchDialog create(Window owner) {
		return new SearchDialog(owner);
	}

	public JComponent getContentPanel() {
		return contentPanel;
	}

	public JTextField getSearchField() {
		return searchField;
	}

	public JCheckBox getMatchCaseCheckBox() {
		return matchCaseCheckBox;
	}

	public JCheckBox getWholeWordCheckBox() {
		return wholeWordCheckBox;
	}

	public JCheckBox getSearchAnnotationsCheckBox() {
		return searchAnnotationsCheckBox;
	}

	public JButton getSearchButton() {
		return searchButton;
	}

	public JButton getCancelButton() {
		return cancelButton;
	}

	public JButton getPreviousButton() {
		return previousButton;
	}

	public JButton getNextButton() {
		return nextButton;
	}

	public JButton getCloseButton() {
		return closeButton;
	}

	public JLabel getPageLabel() {
		return pageLabel;
	}

	public JLabel getTextOccurrencesLabel() {
		return textOccurrencesLabel;
	}

	public JLabel getAnnotationOccurrencesLabel() {
		return annotationOccurrencesLabel;
	}

	public JList getResultList() {
		return resultList;
	}
}
