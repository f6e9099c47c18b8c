/*
 * Drives a find dialog for an open PDF document: the constructor wires the dialog's buttons, list,
 * keys and window events to this controller, and setDocument shows the dialog. Starting a search
 * clears the results and runs runSearch on a background thread. That thread walks the pages in
 * order and collects text matches from each page. When the option is ticked, it also collects
 * matches in the contents of top-level annotations, and pushes each page's results and running
 * counts into the list on the Event Dispatch Thread. Selecting a list entry by click,
 * Next/Previous or F3 highlights the match and scrolls the viewer to it, while the shared
 * cancelled flag lets Close and Cancel stop the page loop.
 */
package com.solvalio.pdf.loupe;

import com.solvalio.logging.Log;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.TextPositionWithContext;
import com.solvalio.pdf.annotation.CalloutAnnotation;
import com.solvalio.pdf.annotation.CaretAnnotation;
import com.solvalio.pdf.annotation.CircleAnnotation;
import com.solvalio.pdf.annotation.FreeTextAnnotation;
import com.solvalio.pdf.annotation.LineAnnotation;
import com.solvalio.pdf.annotation.Annotation;
import com.solvalio.pdf.annotation.InkAnnotation;
import com.solvalio.pdf.annotation.LockableAnnotation;
import com.solvalio.pdf.annotation.PolygonCloudAnnotation;
import com.solvalio.pdf.annotation.PolygonDimension;
import com.solvalio.pdf.annotation.RedactAnnotation;
import com.solvalio.pdf.annotation.SoundAnnotation;
import com.solvalio.pdf.annotation.SquareAnnotation;
import com.solvalio.pdf.annotation.StampAnnotation;
import com.solvalio.pdf.annotation.StickyNoteAnnotation;
import com.solvalio.pdf.annotation.TextMarkupAnnotation;
import com.solvalio.pdf.annotation.Annotation2;
import com.solvalio.page.DocumentView;
import com.solvalio.pdf.stream.ErrorMessages;
import com.solvalio.pdf.stream.IconLoader;
import com.solvalio.pdf.stream.ObjectUtils;
import com.solvalio.viewer.PdfViewer;
import com.solvalio.page.PdfPage;
import com.solvalio.pdf.annotations.Polygon;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.InvocationTargetException;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.DefaultListModel;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * One instance serves one dialog, receiving its button clicks as an ActionListener, result
 * selection as a ListSelectionListener and typing in the search field as a KeyListener.
 */
public class SearchController implements ActionListener, ListSelectionListener, KeyListener {
	protected SearchDialog dialog;
	private DocumentView document;
	private PdfViewer viewer;
	/**
	 * Page view holding the current highlight, or null; each new highlight clears this one first,
	 * and close and startSearch clear it too.
	 */
	private PageView highlightedPage;

	/**
	 * Action command strings; actionPerformed compares commands against these constants, and the
	 * same strings key the F3 and Escape bindings in the content panel's action map.
	 */
	private static final String CLOSE_COMMAND = "Close"; //$NON-NLS-1$
	private static final String CANCEL_COMMAND = "Cancel"; //$NON-NLS-1$
	private static final String SEARCH_COMMAND = "Search"; //$NON-NLS-1$
	private static final String NEXT_COMMAND = "Next"; //$NON-NLS-1$
	private static final String PREVIOUS_COMMAND = "Previous"; //$NON-NLS-1$
	private static final String ESC_COMMAND = "Esc"; //$NON-NLS-1$

	/**
	 * Set by close and cancelSearch and reset by startSearch; the page loop in runSearch checks it
	 * before each page, so a search stops at the next page boundary and keeps the results already
	 * listed.
	 */
	private boolean cancelled = false;

	/**
	 * Icon drawn beside every plain text match in the result list.
	 */
	private static Image textIcon;

	static {
		// Loads every result icon once per class. All loads sit in one try, so a failure logs the
		// error and leaves that icon and every later one null; those rows are then drawn without
		// an icon, because iconFor may return null and paint skips a null icon.
		try {
			textIcon = IconLoader.load("text.png", "16x16").getImage(); //$NON-NLS-1$ //$NON-NLS-2$
			circleIcon = IconLoader.load("circle.png", "16x16").getImage(); //$NON-NLS-1$ //$NON-NLS-2$
			lineIcon = IconLoader.load("line.png", "16x16").getImage(); //$NON-NLS-1$ //$NON-NLS-2$
			arrowIcon = IconLoader.load("arrow.png", "16x16").getImage(); //$NON-NLS-1$ //$NON-NLS-2$
			distanceIcon = IconLoader.load("distance.png", "16x16").getImage(); //$NON-NLS-1$ //$NON-NLS-2$
			squareIcon = IconLoader.load("square.png", "16x16").getImage(); //$NON-NLS-1$ //$NON-NLS-2$
			pencilIcon = IconLoader.load("pencil.png", "16x16").getImage(); //$NON-NLS-1$ //$NON-NLS-2$
			polygonIcon = IconLoader.load("polygon.png", "16x16").getImage(); //$NON-NLS-1$ //$NON-NLS-2$
			polylineIcon = IconLoader.load("polyline.png", "16x16").getImage(); //$NON-NLS-1$ //$NON-NLS-2$
			cloudIcon = IconLoader.load("cloud.png", "16x16").getImage(); //$NON-NLS-1$ //$NON-NLS-2$
			areaIcon = IconLoader.load("area.png", "16x16").getImage(); //$NON-NLS-1$ //$NON-NLS-2$
			perimeterIcon = IconLoader.load("perimeter.png", "16x16").getImage(); //$NON-NLS-1$ //$NON-NLS-2$
			textDocIcon = IconLoader.load("textdoc.png", "16x16").getImage(); //$NON-NLS-1$ //$NON-NLS-2$
			calloutIcon = IconLoader.load("callout.png", "16x16").getImage(); //$NON-NLS-1$ //$NON-NLS-2$
			noteIcon = IconLoader.load("note.png", "16x16").getImage(); //$NON-NLS-1$ //$NON-NLS-2$
			redactionIcon = IconLoader.load("redaction.png", "16x16").getImage(); //$NON-NLS-1$ //$NON-NLS-2$
			caretIcon = IconLoader.load("caret.png", "16x16").getImage(); //$NON-NLS-1$ //$NON-NLS-2$
			textHighlightIcon = IconLoader.load("texthigh.png", "16x16").getImage(); //$NON-NLS-1$ //$NON-NLS-2$
			strikeOutIcon = IconLoader.load("textcross.png", "16x16").getImage(); //$NON-NLS-1$ //$NON-NLS-2$
			underlineIcon = IconLoader.load("textunder.png", "16x16").getImage(); //$NON-NLS-1$ //$NON-NLS-2$
			squigglyIcon = IconLoader.load("textsquiggly.png", "16x16").getImage(); //$NON-NLS-1$ //$NON-NLS-2$
			replacementIcon = IconLoader.load("textreplacement.png", "16x16").getImage(); //$NON-NLS-1$ //$NON-NLS-2$
			rubberStampIcon = IconLoader.load("rubberstamp.png", "16x16").getImage(); //$NON-NLS-1$ //$NON-NLS-2$
			speakerIcon = IconLoader.load("speaker.png", "16x16").getImage(); //$NON-NLS-1$ //$NON-NLS-2$
			typewriterIcon = IconLoader.load("typewriter.png", "16x16").getImage(); //$NON-NLS-1$ //$NON-NLS-2$
			highlightIcon = IconLoader.load("highlight.png", "16x16").getImage(); //$NON-NLS-1$ //$NON-NLS-2$
			annotationGroupIcon = IconLoader.load("annotgroup.png", "16x16").getImage(); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (Throwable e) {
			Log.error(e);
		}
	}

	/**
	 * The icon fields from here down are assigned in the static block above, which Java permits
	 * for assignments; they have no initializers, and giving them one would overwrite the loaded
	 * images, since static initializers run in textual order.
	 */
	private static Image circleIcon;

	private static Image lineIcon;

	private static Image arrowIcon;

	private static Image distanceIcon;

	private static Image squareIcon;

	private static Image pencilIcon;

	private static Image polygonIcon;

	private static Image polylineIcon;

	private static Image cloudIcon;

	private static Image areaIcon;

	private static Image perimeterIcon;

	private static Image textDocIcon;

	private static Image calloutIcon;

	private static Image noteIcon;

	private static Image redactionIcon;

	private static Image caretIcon;

	private static Image textHighlightIcon;

	private static Image strikeOutIcon;

	private static Image underlineIcon;

	private static Image squigglyIcon;

	private static Image replacementIcon;

	private static Image rubberStampIcon;

	private static Image speakerIcon;

	private static Image typewriterIcon;

	private static Image highlightIcon;

	private static Image annotationGroupIcon;

	/**
	 * List entry for one annotation match; text matches are listed as TextPositionWithContext
	 * objects instead. ResultRenderer draws beforeText, matchText and afterText in plain, bold and
	 * plain.
	 */
	private class SearchResult {
		Annotation2 annotation;
		String matchText;
		String beforeText;
		String afterText;
		int pageNumber;
		Image icon;

		public SearchResult(Annotation2 annotation, String beforeText, String afterText, String text, int pageNumber, Image icon) {
			this.annotation = annotation;
			this.beforeText = beforeText;
			this.afterText = afterText;
			this.matchText = text;
			// Receives the zero-based page index from the search loop and stores it one-based, so
			// p = 0 becomes pageNumber 1.
			this.pageNumber = pageNumber + 1;
			this.icon = icon;
		}
	}

	/**
	 * Controller for searching panel
	 * 
	 * @param parent
	 * @param viewer
	 */
	public SearchController(Window parent, PdfViewer viewer) {
		if (dialog == null) {
			dialog = SearchDialog.create(parent);
		}
		// Offsets the dialog 40 pixels right and down from the parent's corner; with no parent the
		// dialog keeps its default position.
		if (parent != null) {
			dialog.setLocation(parent.getX() + 40, parent.getY() + 40);
		}

		// Derives a plain and bold pair from the list's font so the renderer can bold the matched
		// part; if the list font is already bold, it becomes the bold one and a plain copy is
		// derived.
		Font plainFont = dialog.getResultList().getFont();
		Font boldFont;
		if (plainFont.isBold()) {
			boldFont = plainFont;
			plainFont = plainFont.deriveFont(Font.PLAIN);
		} else {
			boldFont = plainFont.deriveFont(Font.BOLD);
		}
		dialog.getResultList().setCellRenderer(new ResultRenderer(plainFont, boldFont));

		// WHEN_IN_FOCUSED_WINDOW makes F3, Shift+F3 and Escape work whichever component in the
		// dialog has focus. nextAction and the other actions are field initializers, so they
		// already exist when the constructor body runs here.
		InputMap inputMap = dialog.getContentPanel().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0), NEXT_COMMAND);
		dialog.getContentPanel().getActionMap().put(NEXT_COMMAND, nextAction);
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F3, InputEvent.SHIFT_MASK), PREVIOUS_COMMAND);
		dialog.getContentPanel().getActionMap().put(PREVIOUS_COMMAND, previousAction);
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), ESC_COMMAND);
		dialog.getContentPanel().getActionMap().put(ESC_COMMAND, escapeAction);

		this.viewer = viewer;

		dialog.getCloseButton().setActionCommand(CLOSE_COMMAND);
		dialog.getCloseButton().addActionListener(this);

		dialog.getCancelButton().setActionCommand(CANCEL_COMMAND);
		dialog.getCancelButton().addActionListener(this);

		dialog.getSearchButton().setActionCommand(SEARCH_COMMAND);
		dialog.getSearchButton().addActionListener(this);

		dialog.getResultList().addListSelectionListener(this);

		dialog.getNextButton().setActionCommand(NEXT_COMMAND);
		dialog.getNextButton().addActionListener(this);

		dialog.getPreviousButton().setActionCommand(PREVIOUS_COMMAND);
		dialog.getPreviousButton().addActionListener(this);

		// Typing in the field re-enables Search and makes it the default button, as keyTyped
		// shows.
		dialog.getSearchField().addKeyListener(this);

		// Closing the window by its frame goes through close, so the highlight is cleared and any
		// running search stops.
		dialog.addWindowListener(new WindowAdapter() {
			/*
			 * (non-Javadoc)
			 * 
			 * @see java.awt.event.WindowAdapter#windowClosing(java.awt.event.WindowEvent)
			 */
			@Override
			public void windowClosing(WindowEvent e) {
				close();
			}
		});
	}

	/**
	 * Bound to F3, doing the same as the Next button.
	 */
	private AbstractAction nextAction = new AbstractAction(NEXT_COMMAND) {
		@Override
		public void actionPerformed(ActionEvent e) {
			selectNextResult();
		}
	};

	private AbstractAction previousAction = new AbstractAction(PREVIOUS_COMMAND) {
		@Override
		public void actionPerformed(ActionEvent e) {
			selectPreviousResult();
		}
	};

	/**
	 * Bound to Escape, doing the same as the Close button.
	 */
	private AbstractAction escapeAction = new AbstractAction(ESC_COMMAND) {
		@Override
		public void actionPerformed(ActionEvent e) {
			close();
		}
	};

	/**
	 * With null, this only reports that no document is open and leaves the dialog hidden. Existing
	 * results stay in the list; Next and Previous are disabled only when the list is empty.
	 */
	public void setDocument(DocumentView d) {
		this.document = d;

		if (this.document == null) {
			JOptionPane.showMessageDialog(dialog, ErrorMessages.Messages.getString("NoDocumentOpen")); //$NON-NLS-1$
			return;
		}

		highlightedPage = null;

		dialog.getSearchField().selectAll();
		dialog.getSearchField().grabFocus();
		// Enter in the dialog now starts a search.
		dialog.getRootPane().setDefaultButton(dialog.getSearchButton());
		if (dialog.getResultList().getModel().getSize() == 0) {
			dialog.getNextButton().setEnabled(false);
			dialog.getPreviousButton().setEnabled(false);
		}
		dialog.setVisible(true);
	}

	/**
	 * Appends each element of the vector to the list model in order; a null vector adds nothing,
	 * which the final updateCounts call relies on. The cast needs a DefaultListModel, which
	 * clearResults installs.
	 */
	private void addResults(Vector searchResults) {
		DefaultListModel listModel = (DefaultListModel) dialog.getResultList().getModel();

		if (searchResults != null) {
			for (int i = 0; i < searchResults.size(); i++) {
				listModel.addElement(searchResults.get(i));
			}
		}
	}

	/**
	 * Raises the cancel flag so a running search stops at its next page boundary, clears the page
	 * highlight and the selection, then disposes the dialog.
	 */
	public void close() {
		cancelled = true;
		// clear current highlighted
		if (highlightedPage != null) {
			highlightedPage.clearHighlight();
		}

		dialog.getResultList().clearSelection();
		dialog.dispose();
	}

	/**
	 * Only raises the flag; the running thread finishes the page it is on, and results gathered so
	 * far remain in the list.
	 */
	public void cancelSearch() {
		cancelled = true;
		dialog.getSearchButton().setEnabled(true);
	}

	/**
	 * Empties the list and forgets the highlighted page for the new document; the old page view's
	 * highlight is not cleared here.
	 */
	public void changeDocument(DocumentView newDoc) {
		// clear results
		clearResults();

		document = newDoc;
		highlightedPage = null;
	}

	/**
	 * Installs a fresh empty model instead of emptying the old one and resets the text count label
	 * to zero; the page and annotation labels keep their text until the next updateCounts.
	 */
	private void clearResults() {
		DefaultListModel listModel = new DefaultListModel();
		dialog.getResultList().setModel(listModel);
		dialog.getTextOccurrencesLabel().setText(new StringBuffer("0 ").append(ErrorMessages.Messages.getString("TextOccurrences")).toString()); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Moves the selection one entry down, and valueChanged does the highlighting. At the last
	 * entry it instead re-highlights the current entry when that is an annotation result; with 3
	 * entries and index 2, the test 3 < 3 fails. With no selection the index is -1, so a non-empty
	 * list selects entry 0, which is how runSearch shows the first hit, while an empty list makes
	 * Search the default button again.
	 */
	public void selectNextResult() {
		int index = dialog.getResultList().getSelectedIndex();
		int nextIndex = index + 1;
		if (dialog.getResultList().getModel() != null && dialog.getResultList().getModel().getSize() > 0 && index + 1 < dialog.getResultList().getModel().getSize()) {
			// Makes Enter repeat Next after stepping.
			dialog.getRootPane().setDefaultButton(null);
			dialog.getRootPane().setDefaultButton(dialog.getNextButton());
			dialog.getResultList().requestFocus();
			dialog.getResultList().setSelectedIndex(nextIndex);
			dialog.getResultList().ensureIndexIsVisible(nextIndex);
		} else {
			if (index >= 0) {
				Object obj = dialog.getResultList().getModel().getElementAt(index);
				if (obj instanceof SearchResult) {
					highlightResult((SearchResult) obj);
				}
			} else {
				dialog.getRootPane().setDefaultButton(dialog.getSearchButton());
			}
		}
	}

	/**
	 * Mirror of selectNextResult, moving one entry up. At entry 0, or with nothing selected, it
	 * does not move; it re-highlights the current entry only when that entry is an annotation
	 * result.
	 */
	public void selectPreviousResult() {
		int index = dialog.getResultList().getSelectedIndex();
		int previousIndex = index - 1;
		if (dialog.getResultList().getModel() != null && dialog.getResultList().getModel().getSize() > 0 && index - 1 >= 0) {
			dialog.getRootPane().setDefaultButton(null);
			dialog.getRootPane().setDefaultButton(dialog.getPreviousButton());
			dialog.getResultList().requestFocus();
			dialog.getResultList().setSelectedIndex(previousIndex);
			dialog.getResultList().ensureIndexIsVisible(previousIndex);
		} else {
			if (index >= 0) {
				Object obj = dialog.getResultList().getModel().getElementAt(index);
				if (obj instanceof SearchResult) {
					highlightResult((SearchResult) obj);
				}
			}
		}
	}

	/**
	 * Search for text
	 * 
	 * @param s
	 */
	public void searchFor(String s) {
		// The text goes into the field first because runSearch reads the search text from the
		// field, not from an argument.
		dialog.getSearchField().setText(s);
		startSearch();
	}

	/**
	 * Resets the list, the highlight and the cancel flag and disables Search, Next and Previous on
	 * the calling thread. It then hands the page scan to a new thread so the dialog stays
	 * responsive; runSearch re-enables Search when it ends.
	 */
	public void startSearch() {
		clearResults();

		if (highlightedPage != null) {
			highlightedPage.clearHighlight();
		}

		cancelled = false;
		dialog.getSearchButton().setEnabled(false);
		dialog.getNextButton().setEnabled(false);
		dialog.getPreviousButton().setEnabled(false);

		Thread searchT = new Thread() {
			@Override
			public void run() {
				try {
					runSearch();
				} catch (Exception e) {

					// Exceptions from the search thread are printed only in debug mode and are
					// otherwise dropped.
					if (Log.isDebugEnabled()) {
						e.printStackTrace();
					}
				}
			}
		};
		searchT.start();
	}

	/**
	 * Runs on the search thread and reads the option boxes and search text from the dialog once at
	 * the start. Because the method is synchronized, a second search started meanwhile waits until
	 * this one returns. Each dialog update goes through invokeAndWait, so the list shows each
	 * page's results before the next page is scanned.
	 */
	private synchronized void runSearch() throws InterruptedException, InvocationTargetException {

		if (document != null) {

			final boolean matchCase = dialog.getMatchCaseCheckBox().isSelected();
			final boolean wholeWordOnly = dialog.getWholeWordCheckBox().isSelected();
			final boolean searchAnnotations = dialog.getSearchAnnotationsCheckBox().isSelected();

			try {
				final String searchText = dialog.getSearchField().getText();
				// Empty or whitespace-only text is refused; the message and the re-enabling of
				// Search happen on the Event Dispatch Thread, and the return skips the final
				// re-enable below.
				if (ObjectUtils.isEmpty((Object) searchText) || ObjectUtils.isEmpty((Object) searchText.trim())) {
					SwingUtilities.invokeAndWait(new Runnable() {
						public void run() {
							JOptionPane.showMessageDialog(dialog, ErrorMessages.Messages.getString("EmptySearch")); //$NON-NLS-1$
							dialog.getSearchField().grabFocus();
							dialog.getSearchButton().setEnabled(true);
						}
					});
					return;
				}

				Vector occurrences = new Vector();
				Vector pageOcurrences = new Vector();
				int totalOcurrences = 0;
				Vector annotationResults = new Vector();
				int annotationOccurences = 0;
				boolean hasText = false;
				// Scans pages in order and stops before the next page once cancelled is set.
				for (int p = 0; p < document.getPageCount() && !cancelled; p++) {

					// Once any page reports text, later pages are not asked again; hasText decides
					// the no-text warning after the loop.
					if (!hasText) {
						hasText = ((PdfPage) document.getPage(p)).hasText();
					}

					// This page's text matches are added to the running list, and the total
					// becomes its new size.
					pageOcurrences = document.getPage(p).searchText(searchText, matchCase, wholeWordOnly);
					occurrences.addAll(pageOcurrences);
					totalOcurrences = occurrences.size();

					// The page number is one-based for the label; annotationOccurences still holds
					// the total from earlier pages at this point.
					updateCounts(p + 1, pageOcurrences, totalOcurrences, annotationOccurences);

					if (searchAnnotations) {
						// A fresh vector for each page, so the second updateCounts call appends
						// only this page's annotation hits.
						annotationResults = new Vector();

						// search annotations
						Vector annotations = ((PdfPage) document.getPage(p)).getAnnotations();

						for (int i = 0; i < annotations.size(); i++) {
							Annotation2 annotation = (Annotation2) annotations.get(i);

							// replies are skipped
							if (isTopLevel(annotation)) {
								if (!ObjectUtils.isEmpty((Object) annotation.getContents())) {
									String find = searchText;
									String contents = annotation.getContents();

									// Case-insensitive matching lowercases both sides, and the
									// indexes found are then applied to the original contents.
									if (!matchCase) {
										find = find.toLowerCase();
										contents = contents.toLowerCase();
									}

									// Whole-word mode walks the matches left to right and keeps
									// the first one with a boundary on both sides. For example,
									// finding cat in concat cat rejects index 3, restarts at 6 and
									// accepts index 7.
									if (wholeWordOnly) {
										int startIndex = 0;
										while (startIndex != -1) {
											int index = contents.indexOf(find, startIndex);
											if (index > -1) {
												if (isWholeWord(contents, find, index)) {
													Image icon = iconFor(annotation);

													// The page tag is an opening parenthesis, the first
													// character of the localized page word, the
													// one-based page number and a closing parenthesis.
													// Page index 2 therefore gives a tag ending in 3),
													// followed by the contents before the match.
													String annotText2 = new StringBuffer("(").append(ErrorMessages.Messages.getString("Page").charAt(0)) //$NON-NLS-1$ //$NON-NLS-2$
															.append(p + 1).append(") ").toString(); //$NON-NLS-1$
													String beforeText = new StringBuffer(String.valueOf(annotText2)).append(annotation.getContents().substring(0, index))
															.toString();
													String afterText = annotation.getContents().substring(index + searchText.length(), annotation.getContents().length());

													// Here the match text is the search text as typed,
													// not the annotation's own spelling of it.
													SearchResult result = new SearchResult(annotation, beforeText, afterText, searchText, p, icon);
													annotationResults.add(result);
													annotationOccurences++;
													// At most one result per annotation, so the count
													// counts matching annotations, not occurrences.
													break;
												}
												startIndex = index + find.length();
											} else {
												// index is -1 here, which ends the loop.
												startIndex = index;
											}
										}
									} else {
										// Without whole-word mode, only the first occurrence in
										// each annotation is listed.
										int index = contents.indexOf(find);
										if (index > -1) {
											Image icon = iconFor(annotation);

											String annotText2 = new StringBuffer("(").append(ErrorMessages.Messages.getString("Page").charAt(0)).append(p + 1).append(") ") //$NON-NLS-1$ //$NON-NLS-2$
													.toString(); //$NON-NLS-1$
											String beforeText = new StringBuffer(String.valueOf(annotText2)).append(annotation.getContents().substring(0, index))
													.toString();
											String afterText = annotation.getContents().substring(index + searchText.length(), annotation.getContents().length());
											// The bold part is cut from the original contents, so
											// it keeps the annotation's own case.
											String matchText = annotation.getContents().substring(index, index + searchText.length());

											SearchResult result = new SearchResult(annotation, beforeText, afterText, matchText, p, icon);
											annotationResults.add(result);
											annotationOccurences++;
										}
									}
								}
							}
						}

						updateCounts(p + 1, annotationResults, totalOcurrences, annotationOccurences);
					}
				}
				// A page of -1 blanks the page label and null adds no entries, leaving only the
				// final totals on screen.
				updateCounts(-1, null, totalOcurrences, annotationOccurences);
				// With nothing selected yet, this selects and highlights the first entry if the
				// list has any.
				SwingUtilities.invokeAndWait(new Runnable() {
					public void run() {
						selectNextResult();
					}
				});
				// Warns only if no scanned page had text; a NoTextNotifier stored as a client
				// property on the viewer takes precedence over the plain warning box.
				if (!hasText) {
					SwingUtilities.invokeAndWait(new Runnable() {
						public void run() {
							if (viewer.getClientProperty(NoTextNotifier.KEY) != null) {
								((NoTextNotifier) viewer.getClientProperty(NoTextNotifier.KEY)).display();
							} else {
								JOptionPane.showMessageDialog(viewer, ErrorMessages.Messages.getString("DocumentHasNoText"), //$NON-NLS-1$
										ErrorMessages.Messages.getString("Warning"), JOptionPane.WARNING_MESSAGE); //$NON-NLS-1$
							}
						}
					});
				}

			} catch (final PDFException pe) {
				// A PDFException ends the search with its message shown, and Search is still
				// re-enabled below.
				SwingUtilities.invokeAndWait(new Runnable() {
					public void run() {
						JOptionPane.showMessageDialog(dialog, pe.getMessage());
					}
				});
			}
		}
		// Reached after a finished, cancelled or failed search, but not after the empty-text
		// return.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				dialog.getSearchButton().setEnabled(true);
			}
		});
	}

	/**
	 * True when the annotation replies to nothing.
	 */
	private boolean isTopLevel(Annotation2 annotation) {

		if (annotation.getReplyTo() == null) {
			return true;
		}

		return false;
	}

	/**
	 * ActionListener for finder window. This receives the button clicks
	 */
	public void actionPerformed(ActionEvent ev) {
		// Compares strings by reference; this matches because each button's command was set from
		// these same constants in the constructor. Other commands are ignored.
		if (ev.getActionCommand() == CLOSE_COMMAND) {
			close();
		} else if (ev.getActionCommand() == CANCEL_COMMAND) {
			cancelSearch();
		} else if (ev.getActionCommand() == SEARCH_COMMAND) {
			startSearch();
		} else if (ev.getActionCommand() == NEXT_COMMAND) {
			selectNextResult();
		} else if (ev.getActionCommand() == PREVIOUS_COMMAND) {
			selectPreviousResult();
		}
	}

	/**
	 * Updates the page label with the page that is currently being searched,
	 * the text and annotation occurrence counts, and adds the given results to
	 * the list.
	 * 
	 * This method runs on the Event Dispatch Thread, directly if already on the
	 * EDT, or via SwingUtilities.invokeAndWait() if not.
	 */
	private void updateCounts(final int page, final Vector annots, final int totalOccurences, final int annotationsOcurs) {
		final String finalMsg;
		// Only page numbers of 1 or more produce a page label; the final call passes -1 to blank
		// it.
		if (page >= 1) {
			finalMsg = new StringBuffer(String.valueOf(ErrorMessages.Messages.getString("Page"))).append(" ").append(page).toString(); //$NON-NLS-1$ //$NON-NLS-2$
		} else {
			finalMsg = ""; //$NON-NLS-1$
		}
		final String lblOccurrences = new StringBuffer(String.valueOf(totalOccurences)).append(" ") //$NON-NLS-1$
				.append(ErrorMessages.Messages.getString("TextOccurrences")).toString(); //$NON-NLS-1$
		final String lblAnnotOccurrences = new StringBuffer(String.valueOf(annotationsOcurs)).append(" ") //$NON-NLS-1$
				.append(ErrorMessages.Messages.getString("AnnotationOccurrences")).toString(); //$NON-NLS-1$

		// The annotation label stays blank unless annotation search is ticked.
		if (SwingUtilities.isEventDispatchThread()) {
			dialog.getPageLabel().setText(finalMsg);
			dialog.getTextOccurrencesLabel().setText(lblOccurrences);
			if (dialog.getSearchAnnotationsCheckBox().isSelected()) {
				dialog.getAnnotationOccurrencesLabel().setText(lblAnnotOccurrences);
			} else {
				dialog.getAnnotationOccurrencesLabel().setText(""); //$NON-NLS-1$
			}
			addResults(annots);
		} else {
			// If invokeAndWait fails, the exception is swallowed and the results passed in are not
			// added to the list.
			try {
				SwingUtilities.invokeAndWait(new Runnable() {
					public void run() {
						dialog.getPageLabel().setText(finalMsg);
						dialog.getTextOccurrencesLabel().setText(lblOccurrences);
						if (dialog.getSearchAnnotationsCheckBox().isSelected()) {
							dialog.getAnnotationOccurrencesLabel().setText(lblAnnotOccurrences);
						} else {
							dialog.getAnnotationOccurrencesLabel().setText(""); //$NON-NLS-1$
						}
						addResults(annots);
					}
				});
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Clears the previous highlight and highlights the match on the page view given by the match's
	 * own page number. It then scrolls the viewer to the centre of the match bounds and remembers
	 * that page; bounds at x 100 with width 40 scroll to x 120.
	 */
	private void highlightText(TextPositionWithContext tpc) {
		if (tpc != null) {
			// clear current highlighted
			if (highlightedPage != null) {
				highlightedPage.clearHighlight();
			}

			int pageIndex = tpc.getPageNumber();
			PageView page = (PageView) viewer.getPageComponent(pageIndex);
			// The target page may hold an older highlight, so it is cleared as well before the new
			// one is drawn.
			page.clearHighlight();
			page.highlight(tpc);
			Rectangle bounds = tpc.getSelectionShape().getBounds();
			viewer.scrollToPosition(pageIndex, (int) bounds.getCenterX(), (int) bounds.getCenterY(), true);

			page.repaint();
			highlightedPage = page;
		}
	}

	/**
	 * For annotation results, clears the previous highlight, lets the viewer scroll to the
	 * annotation and records the page view looked up with the stored pageNumber.
	 */
	private void highlightResult(SearchResult result) {
		if (result != null) {
			int pageIndex = result.pageNumber;
			PageView page = (PageView) viewer.getPageComponent(pageIndex);

			// clear current highlighted
			if (highlightedPage != null) {
				highlightedPage.clearHighlight();
			}
			viewer.scrollToAnnotation(result.annotation);

			// clear current highlighted
			if (highlightedPage != null && highlightedPage != page) {
				highlightedPage.clearHighlight();
			}

			highlightedPage = page;
		}
	}

	/**
	 * One component instance paints every list cell; each getListCellRendererComponent call
	 * overwrites its fields before the list paints it, so nothing is kept per row.
	 */
	private class ResultRenderer extends JComponent implements ListCellRenderer {
		private Font plainFont;
		private Font boldFont;
		private Color selectionBackground;
		private Color foreground;
		/**
		 * Shared size object, rewritten on each render call and returned by getPreferredSize.
		 */
		private Dimension cellSize = new Dimension(0, 15);
		private String beforeText;
		private String text;
		private String afterText;
		private Image icon;

		private static final int VERTICAL_GAP = 3;
		private static final int TEXT_GAP = 3;
		private static final int ICON_MARGIN = 2;

		public ResultRenderer(Font plainFont, Font boldFont) {
			this.plainFont = plainFont;
			this.boldFont = boldFont;
		}

		/**
		 * Fills the fields from a text match or an annotation result; any other value keeps the
		 * previous row's values. Selected rows get the list's selection colours, and other rows
		 * get no background.
		 */
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			if (value instanceof TextPositionWithContext) {
				TextPositionWithContext tpc = (TextPositionWithContext) value;
				beforeText = tpc.getBeforeText();
				text = tpc.getText();
				afterText = tpc.getAfterText();
				icon = textIcon;
			} else if (value instanceof SearchResult) {
				SearchResult result = (SearchResult) value;
				text = result.matchText;
				beforeText = result.beforeText;
				afterText = result.afterText;
				icon = result.icon;
			}

			if (isSelected) {
				selectionBackground = list.getSelectionBackground();
				foreground = list.getSelectionForeground();
			} else {
				selectionBackground = null;
				foreground = list.getForeground();
			}

			// Approximate the cell size from the font metrics.
			FontMetrics plainMetrics = getFontMetrics(plainFont);
			FontMetrics boldMetrics = getFontMetrics(boldFont);
			// Row height is the bold font's line height plus 6 pixels of gaps, so leading 0,
			// ascent 12 and descent 3 give 21. The width adds up the plain before text, the bold
			// match and the plain after text.
			cellSize.height = boldMetrics.getLeading() + boldMetrics.getAscent() + boldMetrics.getDescent() + VERTICAL_GAP + TEXT_GAP;
			cellSize.width = plainMetrics.stringWidth(beforeText) + boldMetrics.stringWidth(text) + plainMetrics.stringWidth(afterText);
			return this;
		}

		@Override
		public Dimension getPreferredSize() {
			return cellSize;
		}

		/**
		 * Draws the optional icon at the left margin, centred vertically, then the three text
		 * parts in plain, bold and plain, each shifted right by the icon's width.
		 */
		@Override
		public void paint(Graphics g) {
			if (selectionBackground != null) {
				g.setColor(selectionBackground);
				g.fillRect(0, 0, getWidth(), getHeight());
			}

			Color oc = foreground;

			g.setColor(oc);
			// The baseline comes from whatever font the Graphics holds on entry, before the plain
			// font is set.
			int y = g.getFontMetrics().getAscent() + VERTICAL_GAP;
			int x = ICON_MARGIN;
			int iconWidth = 0;
			if (icon != null) {
				// With row height 21 and icon height 16 this gives 10.5 - 8, truncated to 2.
				int iconY = (int) (cellSize.getHeight() / 2 - icon.getHeight(this) / 2);
				g.drawImage(icon, x, iconY, this);
				iconWidth = icon.getWidth(this);
			}

			g.setFont(plainFont);
			g.drawString(beforeText, x + iconWidth, y);
			// x advances by each drawn part's width in the font just used, so the bold part starts
			// where the plain text ends.
			x += g.getFontMetrics().stringWidth(beforeText);
			g.setFont(boldFont);
			g.drawString(text, x + iconWidth, y);
			x += g.getFontMetrics().stringWidth(text);

			g.setFont(plainFont);

			g.drawString(afterText, x + iconWidth, y);
		}
	}

	/**
	 * Checks whether the match of searchText at startIndex in string is a whole
	 * word.
	 */
	private boolean isWholeWord(String string, String searchText, int startIndex) {
		// A boundary is the string's edge or any character that isWordChar rejects. At index 0
		// only the end needs checking: cat in cat. is followed by a full stop and counts as a
		// whole word, while in category it is followed by e and does not.
		if (startIndex == 0) {
			int endIndex = startIndex + searchText.length();

			if (endIndex < string.length()) {

				if (!isWordChar(string.charAt(endIndex))) {
					return true;
				}
			} else {
				return true;
			}
		} else {

			// Past the start, the character before must also be a boundary; a match that reaches
			// the end of the string needs only that check.
			int prevIndex = startIndex - 1;
			int endIndex = startIndex + searchText.length();

			if (endIndex < string.length()) {
				if (!isWordChar(string.charAt(prevIndex)) && !isWordChar(string.charAt(endIndex))) {
					return true;
				}
			} else {
				if (!isWordChar(string.charAt(prevIndex))) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Checks whether the character is an ASCII letter or digit.
	 */
	private boolean isWordChar(char c) {
		// Only ASCII letters and digits count, so accented letters, underscores and punctuation
		// all act as word boundaries.
		if (('a' <= c && c <= 'z') || (('A' <= c && c <= 'Z'))) {
			return true;
		}
		if ('0' <= c && c <= '9') {
			return true;
		}
		return false;
	}

	/**
	 * Returns the icon shown for the given annotation in the results list
	 */
	private Image iconFor(Annotation2 a2) {
		// Annotations with children show the group icon, except a text markup whose intent is
		// Replace, which shows the replacement icon.
		if (a2.getChildren().size() > 0) {
			if (a2 instanceof TextMarkupAnnotation && "Replace".equals(((TextMarkupAnnotation) a2).getIntent())) { //$NON-NLS-1$
				return replacementIcon;
			} else {
				return annotationGroupIcon;
			}
		} else {

			// The shapes: free text and redaction share their base class but take the other branch.
			if (a2 instanceof Annotation && !(a2 instanceof FreeTextAnnotation) && !(a2 instanceof RedactAnnotation)) {

				if (a2 instanceof CircleAnnotation) {
					return circleIcon;
				} else if (a2 instanceof LineAnnotation) {
					// Arrow is tested before dimension, so a line that is both shows the arrow
					// icon.
					if (((LineAnnotation) a2).isArrow()) {
						return arrowIcon;
					} else if (((LineAnnotation) a2).isDimension()) {
						return distanceIcon;
					} else {
						return lineIcon;
					}
				} else if (a2 instanceof SquareAnnotation) {
					return squareIcon;
				} else if (a2 instanceof InkAnnotation) {
					return pencilIcon;
				} else if (a2 instanceof Polygon) {

					// The area icon needs both the type and its flag; other polygons get the cloud
					// or the plain polygon icon.
					if (a2 instanceof PolygonDimension && ((PolygonDimension) a2).isPolygonDimension()) {
						return areaIcon;
					} else if (a2 instanceof PolygonCloudAnnotation) {
						return cloudIcon;
					} else {
						return polygonIcon;
					}
				} else if (a2 instanceof LockableAnnotation) {
					// Editable lockable shapes show the perimeter icon, and others the polyline
					// icon.
					if (((LockableAnnotation) a2).isEditableShape()) {
						return perimeterIcon;
					} else {
						return polylineIcon;
					}
				}
			} else {

				if (a2 instanceof FreeTextAnnotation) {
					// Typewriter is tested before callout, so it wins for free text that is both.
					if (((FreeTextAnnotation) a2).isTypewriter()) {
						return typewriterIcon;
					} else if (a2 instanceof CalloutAnnotation) {
						return calloutIcon;
					} else {
						return textDocIcon;
					}
				} else if (a2 instanceof RedactAnnotation) {
					return redactionIcon;
				} else if (a2 instanceof StickyNoteAnnotation) {
					return noteIcon;
				} else if (a2 instanceof CaretAnnotation) {
					return caretIcon;
				} else if (a2 instanceof SoundAnnotation) {
					return speakerIcon;
				} else if (a2 instanceof StampAnnotation) {
					return rubberStampIcon;
				} else if (a2 instanceof TextMarkupAnnotation) {
					TextMarkupAnnotation tma = (TextMarkupAnnotation) a2;
					// Markup subtypes other than these four fall through to null, as does any
					// annotation type not matched here, and the renderer then draws no icon.
					if (ObjectUtils.matches(tma.getSubtype(), "Highlight")) { //$NON-NLS-1$
						return textHighlightIcon;
					} else if (ObjectUtils.matches(tma.getSubtype(), "Underline")) { //$NON-NLS-1$
						return underlineIcon;
					} else if (ObjectUtils.matches(tma.getSubtype(), "StrikeOut")) { //$NON-NLS-1$
						return strikeOutIcon;
					} else if (ObjectUtils.matches(tma.getSubtype(), "Squiggly")) { //$NON-NLS-1$
						return squigglyIcon;
					}
				}
			}
		}

		return null;
	}

	@Override
	public void valueChanged(ListSelectionEvent ev) {
		// Ignores intermediate events while a selection is still changing. Later, on the Event
		// Dispatch Thread, it highlights the selected entry and sets the step buttons.
		if (ev.getValueIsAdjusting()) {
			return;
		}
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// Repaints the list so the single renderer redraws rows with their new selection
				// colours.
				dialog.getResultList().repaint();
				Object obj = dialog.getResultList().getSelectedValue();
				if (obj != null) {
					if (obj instanceof TextPositionWithContext) {
						highlightText((TextPositionWithContext) obj);
					} else if (obj instanceof SearchResult) {
						highlightResult((SearchResult) obj);
					}
					// Both buttons are enabled first, then Previous is disabled on the first entry
					// and Next on the last, so a single-entry list ends with both disabled.
					dialog.getPreviousButton().setEnabled(true);
					dialog.getNextButton().setEnabled(true);

					if (dialog.getResultList().getSelectedIndex() == 0) {
						dialog.getPreviousButton().setEnabled(false);
					}

					if (dialog.getResultList().getSelectedIndex() == dialog.getResultList().getModel().getSize() - 1) {
						dialog.getNextButton().setEnabled(false);
					}
				}
			}
		});
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.awt.event.KeyListener#keyPressed(java.awt.event.KeyEvent)
	 */
	@Override
	public void keyPressed(KeyEvent e) {

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.awt.event.KeyListener#keyReleased(java.awt.event.KeyEvent)
	 */
	@Override
	public void keyReleased(KeyEvent e) {

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.awt.event.KeyListener#keyTyped(java.awt.event.KeyEvent)
	 */
	@Override
	public void keyTyped(KeyEvent e) {
		// Any typed key re-enables Search and makes it the default button, so Enter starts a
		// search with the edited text.
		dialog.getSearchButton().setEnabled(true);

		dialog.getRootPane().setDefaultButton(null);
		dialog.getRootPane().setDefaultButton(dialog.getSearchButton());
	}
}
