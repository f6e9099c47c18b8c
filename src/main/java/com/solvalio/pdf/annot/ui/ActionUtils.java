/*
 * Converts PDF action dictionaries into the viewer's action items and back. loadActions walks an
 * action and its Next chain, which may be a dictionary or an array of actions, and passes each
 * dictionary to toAction. toAction chooses an item by the S name and returns null for anything it
 * can't turn into an item. The text and fileName helpers pull strings out of strings, streams,
 * names and file specifications. toDictionary goes the other way: it picks the S type from the
 * item's class and, for a destination, uses findPage to walk the catalog's page tree down to the
 * page object.
 */
package com.solvalio.pdf.annot.ui;

import com.solvalio.page.NamedDestinations;
import com.solvalio.pdf.Layer;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.graphics.resources.LayerManager;
import com.solvalio.pdf.objects.PDFDictionary;
import com.solvalio.pdf.objects.PDFName;
import com.solvalio.pdf.objects.PDFNumber;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PDFBoolean;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.stream.ObjectUtils;
import com.solvalio.pdf.stream.OptionalContentGroup;
import com.solvalio.viewer.actions.AnnotationItem;
import com.solvalio.viewer.actions.Destination;
import com.solvalio.viewer.actions.HideAction;
import com.solvalio.viewer.actions.LaunchAction;
import com.solvalio.viewer.actions.LayerAction;
import com.solvalio.viewer.actions.NamedAction;
import com.solvalio.viewer.actions.RemoteGotoAction;
import com.solvalio.viewer.actions.ResetFormAction;
import com.solvalio.viewer.actions.ScriptAction;
import com.solvalio.viewer.actions.TextItem;
import com.solvalio.viewer.actions.UriAction;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

/**
 * Converts between PDF action dictionaries (a chain linked through Next) and the viewer's action
 * items.
 */
public class ActionUtils {

	/**
	 * Reads the action and the actions chained to it through Next into the list.
	 * 
	 * @return true when an action of a type the viewer can't run was met (it is left out)
	 */
	public static boolean loadActions(PDFDictionary actionDict, Vector actionList, NamedDestinations context,
			LayerManager layers) throws PDFException {
		// Stays true once any action in the chain, or in a nested array chain, can't be read.
		boolean unsupported = false;
		// Holds the dictionaries already read, so a Next chain that leads back to an earlier
		// action stops: add returns false on a revisit.
		Set seen = new HashSet();
		while (actionDict != null && seen.add(actionDict)) {
			AnnotationItem item = toAction(actionDict, context, layers);
			// A null item means an action is left out while its chain is still followed. This
			// covers an unknown S, a GoTo read without a context, and a SubmitForm whose F is not
			// a URL.
			if (item == null)
				unsupported = true;
			else
				actionList.add(item);
			PdfObject next = actionDict.getValue("Next");
			if (next instanceof PdfArray) {
				// Next may also be an array of actions
				for (int i = 0; i < ((PdfArray) next).size(); i++) {
					// Each array element is read with its own Next chain by a recursive call,
					// which appends to the same list in array order.
					PdfObject o = ((PdfArray) next).getResolved(i);
					if (o instanceof PDFDictionary && loadActions((PDFDictionary) o, actionList, context, layers))
						unsupported = true;
				}
				// The loop ends after an array, because the array's elements carry any further
				// chains themselves.
				break;
			}
			// Any Next value that is neither an array nor a dictionary ends the chain.
			actionDict = next instanceof PDFDictionary ? (PDFDictionary) next : null;
		}
		return unsupported;
	}

	private static AnnotationItem toAction(PDFDictionary dict, NamedDestinations context, LayerManager layers)
			throws PDFException {
		PdfObject s = dict.getValue("S");
		// A missing S leaves type null, so no branch matches and the action counts as unsupported.
		String type = s == null ? null : s.getName();
		if ("GoTo".equals(type)) {
			// The context resolves D into a Destination; without a context the GoTo can't be
			// resolved.
			return context == null ? null : context.toDestination(dict.getValue("D"));
		} else if ("URI".equals(type)) {
			return new TextItem(text(dict.getValue("URI")));
		} else if ("SubmitForm".equals(type)) {
			try {
				// The submit target must parse as a URL; a malformed one makes the action
				// unsupported rather than failing the whole load.
				return new UriAction(new URL(fileName(dict.getValue("F"))), (PdfArray) dict.getValue("Fields"),
						ObjectUtils.toInt(dict.getValue("Flags")));
			} catch (MalformedURLException e) {
				return null;
			}
		} else if ("ResetForm".equals(type)) {
			return new ResetFormAction((PdfArray) dict.getValue("Fields"), ObjectUtils.toInt(dict.getValue("Flags")));
		} else if ("JavaScript".equals(type)) {
			return new ScriptAction(text(dict.getValue("JS")));
		} else if ("Named".equals(type)) {
			return new NamedAction(text(dict.getValue("N")));
		} else if ("Launch".equals(type)) {
			return new LaunchAction(fileName(dict.getValue("F")));
		} else if ("GoToR".equals(type)) {
			PdfObject d = dict.getValue("D");
			// The remote page defaults to 0 unless D is a non-empty array. For example, D [3 /Fit]
			// gives page 3.
			int page = 0;
			if (d instanceof PdfArray && ((PdfArray) d).size() > 0)
				page = ObjectUtils.toInt(((PdfArray) d).getResolved(0));
			return new RemoteGotoAction(fileName(dict.getValue("F")), page);
		} else if ("Hide".equals(type)) {
			Vector names = new Vector();
			PdfObject t = dict.getValue("T");
			if (t instanceof PdfArray) {
				for (int i = 0; i < ((PdfArray) t).size(); i++)
					addFieldName(names, ((PdfArray) t).getResolved(i));
			} else {
				addFieldName(names, t);
			}
			PdfObject h = dict.getValue("H");
			// Hide is true when H is missing or not a boolean; only an explicit false shows the
			// fields.
			return new HideAction(null, names, !(h instanceof PDFBoolean) || ((PDFBoolean) h).getValue());
		} else if ("SetOCGState".equals(type)) {
			PdfArray state = (PdfArray) dict.getValue("State");
			LayerAction action = new LayerAction();
			if (state == null || layers == null)
				return action;
			// State is a run of a name followed by its groups. For example, [/OFF g1 g2 /ON g3]
			// adds OFF with g1 and g2, then ON with g3. Groups met before the first name are
			// dropped, because groups is still null then.
			int mode = -1;
			Vector groups = null;
			for (int i = 0; i < state.size(); i++) {
				PdfObject o = state.getResolved(i);
				if (o instanceof PDFName) {
					// Each new name closes the run of groups collected since the previous name.
					if (groups != null)
						action.addState(mode, groups);
					String n = o.getName();
					// Any name other than ON or OFF is taken as a toggle.
					mode = "ON".equals(n) ? LayerAction.ON : "OFF".equals(n) ? LayerAction.OFF : LayerAction.TOGGLE;
					groups = new Vector();
				} else if (o instanceof PDFDictionary && groups != null) {
					OptionalContentGroup g = layers.getGroup((PDFDictionary) o);
					if (g != null)
						groups.add(g);
				}
			}
			// The last run has no following name to close it, so it is added here.
			if (groups != null)
				action.addState(mode, groups);
			return action;
		}
		return null;
	}

	/**
	 * A T entry is either a field name string or a field dictionary whose own T holds the name;
	 * other objects are skipped.
	 */
	private static void addFieldName(Vector names, PdfObject o) throws PDFException {
		if (o instanceof PDFString)
			names.add(((PDFString) o).getText());
		else if (o instanceof PDFDictionary && ((PDFDictionary) o).getValue("T") != null)
			names.add(text(((PDFDictionary) o).getValue("T")));
	}

	/**
	 * @return the text of a string, or of a stream (JavaScript may be either)
	 */
	private static String text(PdfObject o) throws PDFException {
		// A stream's decoded bytes are wrapped in a PDFString so that they are read as text in the
		// same way as a string.
		if (o instanceof PdfStream)
			return new PDFString(((PdfStream) o).getDecodedBytes()).getString();
		if (o instanceof PDFString)
			return ((PDFString) o).getText();
		// Names fall through to getName (the N of a Named action is a name); null stays null.
		return o == null ? null : o.getName();
	}

	/**
	 * @return the file named by a file specification (string or dictionary with F or UF)
	 */
	private static String fileName(PdfObject f) throws PDFException {
		if (f instanceof PDFDictionary) {
			// UF is preferred over F when both are present.
			PdfObject uf = ((PDFDictionary) f).getValue("UF");
			return text(uf != null ? uf : ((PDFDictionary) f).getValue("F"));
		}
		return text(f);
	}

	/**
	 * Writes an action item as a PDF action dictionary.
	 * 
	 * @param catalog
	 *            the document catalog, used to find the page a destination shows; may be null
	 */
	public static PDFDictionary toDictionary(AnnotationItem item, PDFDictionary catalog) throws PDFException {
		PDFDictionary d = new PDFDictionary();
		d.set("Type", new PDFName("Action"));
		if (item instanceof Destination) {
			Destination dest = (Destination) item;
			d.set("S", new PDFName("GoTo"));
			PdfArray a = new PdfArray();
			// The page object is referenced when findPage locates it; otherwise the bare page
			// index is written as a number.
			PDFDictionary page = findPage(catalog, dest.getPage().getPageIndex());
			if (page != null)
				a.addReference(page);
			else
				a.add(new PDFNumber(dest.getPage().getPageIndex()));
			// getTop and getLeft are measured from the crop box's top-left corner and are
			// converted to page space here. For example, a crop box spanning y 0 to 792 with top
			// 100 gives 692, and a crop box x of 36 with left 10 gives 46.
			double top = dest.getPage().getCropBox().getMaxY() - dest.getTop();
			double left = dest.getPage().getCropBox().getX() + dest.getLeft();
			// Fit types 2, 3 and 1 map to FitH, FitV and Fit; any other value is written as XYZ
			// with the zoom.
			if (dest.getFitType() == 2) {
				a.add(new PDFName("FitH"));
				a.add(new PDFNumber(top));
			} else if (dest.getFitType() == 3) {
				a.add(new PDFName("FitV"));
				a.add(new PDFNumber(left));
			} else if (dest.getFitType() == 1) {
				a.add(new PDFName("Fit"));
			} else {
				a.add(new PDFName("XYZ"));
				a.add(new PDFNumber(left));
				a.add(new PDFNumber(top));
				a.add(new PDFNumber(dest.getZoom()));
			}
			d.set("D", a);
		} else if (item instanceof TextItem) {
			d.set("S", new PDFName("URI"));
			d.set("URI", new PDFString(((TextItem) item).getURI()));
		} else if (item instanceof UriAction) {
			UriAction u = (UriAction) item;
			d.set("S", new PDFName("SubmitForm"));
			d.set("F", new PDFString(u.getUrl().toString()));
			if (u.getFields() != null)
				d.set("Fields", u.getFields());
			d.set("Flags", new PDFNumber(u.getFlags()));
		} else if (item instanceof ResetFormAction) {
			ResetFormAction r = (ResetFormAction) item;
			d.set("S", new PDFName("ResetForm"));
			if (r.getFields() != null)
				d.set("Fields", r.getFields());
			d.set("Flags", new PDFNumber(r.getFlags()));
		} else if (item instanceof ScriptAction) {
			d.set("S", new PDFName("JavaScript"));
			d.set("JS", new PDFString(((ScriptAction) item).getScript()));
		} else if (item instanceof NamedAction) {
			d.set("S", new PDFName("Named"));
			d.set("N", new PDFName(((NamedAction) item).getName()));
		} else if (item instanceof LaunchAction) {
			d.set("S", new PDFName("Launch"));
			d.set("F", new PDFString(((LaunchAction) item).getFile()));
		} else if (item instanceof RemoteGotoAction) {
			RemoteGotoAction r = (RemoteGotoAction) item;
			d.set("S", new PDFName("GoToR"));
			d.set("F", new PDFString(r.getFile()));
			PdfArray a = new PdfArray();
			// Only the page number is kept for a remote target, so it is always written with Fit.
			a.add(new PDFNumber(r.getPageNumber()));
			a.add(new PDFName("Fit"));
			d.set("D", a);
		} else if (item instanceof HideAction) {
			HideAction h = (HideAction) item;
			d.set("S", new PDFName("Hide"));
			PdfArray t = new PdfArray();
			for (int i = 0; i < h.getFieldNames().size(); i++)
				t.add(new PDFString((String) h.getFieldNames().get(i)));
			d.set("T", t);
			d.set("H", new PDFBoolean(h.isHide()));
		} else if (item instanceof LayerAction) {
			d.set("S", new PDFName("SetOCGState"));
			PdfArray state = new PdfArray();
			Vector states = ((LayerAction) item).getStates();
			for (int i = 0; i < states.size(); i++) {
				LayerAction.LayerState s = (LayerAction.LayerState) states.get(i);
				// Any state other than ON or OFF is written as Toggle. Only layers that are
				// optional content groups with a dictionary can be referenced.
				state.add(new PDFName(s.getState() == LayerAction.ON ? "ON" : s.getState() == LayerAction.OFF ? "OFF" : "Toggle"));
				for (int j = 0; j < s.getLayers().size(); j++) {
					Layer l = (Layer) s.getLayers().get(j);
					if (l instanceof OptionalContentGroup && ((OptionalContentGroup) l).getDictionary() != null)
						state.addReference(((OptionalContentGroup) l).getDictionary());
				}
			}
			d.set("State", state);
		} else {
			throw new PDFException("Unsupported action " + item);
		}
		return d;
	}

	/**
	 * @return the page dictionary with the index in the page tree of the catalog (or of the page
	 *         tree root itself, which the save passes), null if none
	 */
	private static PDFDictionary findPage(PDFDictionary catalog, int index) throws PDFException {
		if (catalog == null)
			return null;
		// When the dictionary has no Pages entry, it is itself taken as the page tree root.
		PdfObject node = catalog.getValue("Pages") != null ? catalog.getValue("Pages") : catalog;
		while (node instanceof PDFDictionary) {
			PdfObject kids = ((PDFDictionary) node).getValue("Kids");
			// A node without Kids is a page, which matches only once the index has been counted
			// down to 0.
			if (!(kids instanceof PdfArray))
				return index == 0 ? (PDFDictionary) node : null;
			PdfObject found = null;
			for (int i = 0; i < ((PdfArray) kids).size(); i++) {
				PdfObject kid = ((PdfArray) kids).getResolved(i);
				if (!(kid instanceof PDFDictionary))
					continue;
				PdfObject count = ((PDFDictionary) kid).getValue("Count");
				// A leaf kid counts as one page and an inner node counts as its Count. For
				// example, with Counts 3 and 2 and index 4, the first subtree is skipped (index
				// becomes 1) and the second is chosen.
				int n = ((PDFDictionary) kid).getValue("Kids") == null ? 1 : ObjectUtils.toInt(count);
				if (index < n) {
					found = kid;
					break;
				}
				index -= n;
			}
			// The search descends into the chosen kid; if no kid was chosen, the loop ends and
			// null is returned.
			node = found;
			// A chosen leaf is the page only when the remaining index is 0.
			if (found != null && ((PDFDictionary) found).getValue("Kids") == null)
				return index == 0 ? (PDFDictionary) found : null;
		}
		return null;
	}
}
