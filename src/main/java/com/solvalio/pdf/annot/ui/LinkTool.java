package com.solvalio.pdf.annot.ui;

import com.solvalio.logging.Log;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annotation.LinkAnnot;
import com.solvalio.pdf.javascript.ScriptContext;
import com.solvalio.pdf.stream.ActionValidator;
import com.solvalio.pdf.stream.ErrorMessages.Messages;
import com.solvalio.pdf.stream.ObjectUtils;
import com.solvalio.viewer.actions.AnnotationItem;
import com.solvalio.viewer.actions.AnnotationModel;
import com.solvalio.viewer.actions.ScriptAction;
import com.solvalio.viewer.actions.TextItem;
import com.solvalio.viewer.actions.UriAction;
import com.solvalio.page.DocumentView;

import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.net.URL;
import java.util.List;
import java.util.Vector;

/**
 * <b>LinkTool</b> Tool for link annotations. A single click runs the link's
 * actions; the tool tip shows the text or target of the link's action.
 * 
 */
public class LinkTool extends AnnotationTool {

	/**
	 * When set, {@link #isActionable()} always returns true.
	 */
	protected boolean alwaysActive = false;

	/**
	 * Marker set on the first tool tip request.
	 */
	private String cachedToolTip = null;

	/**
	 * Constructs and Initializes the Link Annotation Tool
	 */
	public LinkTool(LinkAnnot pdfLinkAnnot, Point2D clickLoc, AnnotationModel model) {
		super(pdfLinkAnnot, clickLoc, model);

		initTool();

		setCursor(getToolCursor());

		addMouseListener(this);
	}

	public void mouseReleased(MouseEvent arg0) {

		// Actions run only on a single left-button release without Ctrl, when the modifiers are
		// not exactly the menu shortcut mask and isActionable() returns false.
		if ((arg0.getModifiers() & InputEvent.BUTTON1_MASK) > 0
				&& arg0.getClickCount() == 1 && !arg0.isControlDown()
				&& arg0.getModifiers() != Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()
				&& !isActionable()) {
			
			List la = ((LinkAnnot) annotation).getActions();
			addAllToController(la);
			runActions();
		}
	}

	/**
	 * Run Actions (JavaScript actions).
	 */
	protected void runActions() {

		ScriptContext scriptContext = getViewer().getDocument().getJavaScript();
		// Nothing runs when the document has no script context.
		if (scriptContext != null) {
			Vector pdfActions = new Vector();
			// The link's own actions are used. The parent annotation's actions are used only when
			// the link's list is null.
			if (getModel().getActions() != null)
				pdfActions.addAll(getModel().getActions());
			else if (getModel().getParentAnnotation() != null
					&& getModel().getParentAnnotation().getActions() != null)
				pdfActions.addAll(getModel().getParentAnnotation().getActions());
			for (int ti = 0; ti < pdfActions.size(); ti++) {
				// Only ScriptAction entries run. A PDFException from one script is printed only in
				// debug mode, and the loop goes on to the next script.
				if (pdfActions.get(ti) instanceof ScriptAction) {
					try {
						scriptContext.execute((ScriptAction) pdfActions.get(ti));
					} catch (PDFException e) {
						if (Log.isDebug()) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	}

	public String getToolTipText() {

		// the first tool tip request only sets the marker
		if (ObjectUtils.isEmpty((Object) cachedToolTip)) {
			cachedToolTip = "abc";
		} else {
			if (t_annotationPresent()) {//see if there is a link
				List annotList = ((LinkAnnot) annotation).getActions();
				if (annotList != null) {//see if there is a link
					for (int ti = 0; ti < annotList.size(); ti++) {
						AnnotationItem anniItem = (AnnotationItem) annotList
								.get(ti);
						// The first TextItem with a non-empty URI, or the first UriAction, decides
						// the tip. A TextItem with an empty URI still overwrites the client
						// property, and the search continues.
						if (anniItem instanceof TextItem) {
							String toolTipText = ((TextItem) anniItem).getURI();
							putClientProperty("ToolTipText", toolTipText);
							if (!ObjectUtils.isEmpty((Object) toolTipText))
								return toolTipText;
						} else if (anniItem instanceof UriAction) {
							URL url = ((UriAction) anniItem).getUrl();
							String protocol = url.getProtocol();
							String toolTipText = Messages.getString("SubmitData")+" (" + url.toString() + ")";
							// mailto links show only the URL path instead of the full URL.
							if (protocol.equalsIgnoreCase("mailto"))
								toolTipText = Messages.getString("EmailData") + " ("
										+ url.getPath() + ")";
							putClientProperty("ToolTipText", toolTipText);
							return toolTipText;
						}
					}
					// Null is returned when no entry matched.
					return null;
				}
			}
		}
		return null;
	}

	private boolean t_annotationPresent() {
		return annotation != null;
	}

	/**
	 * Update the tool tip text.
	 */
	private void updateToolTip() {
		// Only the first TextItem sets the tip here. UriAction entries are not considered.
		List annotList = ((LinkAnnot) annotation).getActions();
		if (annotList != null) {
			for (int ti = 0; ti < annotList.size(); ti++) {
				AnnotationItem anniItem = (AnnotationItem) annotList.get(ti);
				if (anniItem instanceof TextItem) {
					String toolTipText = ((TextItem) anniItem).getURI();
					setToolTipText(toolTipText);
					return;
				}
			}
		}
	}

	/**
	 * Returns true if the tool is forced active or the validator accepts the document.
	 */
	public boolean isActionable() {
		
		// alwaysActive skips the validator entirely.
		if ( !alwaysActive && !ActionValidator.isAllowed(getViewer().getDocument())) {
			return false;
		}
		
		return true;
	}


	/**
	 * @return the link this tool shows
	 */
	protected LinkAnnot getModel() {
		return (LinkAnnot) annotation;
	}
}
