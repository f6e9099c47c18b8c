package com.solvalio.pdf.annot.ui;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;

import com.solvalio.page.NamedDestinations;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PDFDictionary;
import com.solvalio.pdf.objects.PDFName;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfInteger;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.stream.ObjectUtils;
import com.solvalio.viewer.actions.AnnotationItem;
import com.solvalio.viewer.actions.NamedAction;
import com.solvalio.viewer.actions.ResetFormAction;
import com.solvalio.viewer.actions.ScriptAction;
import com.solvalio.viewer.actions.UriAction;

/**
 * Turns a field's trigger action dictionaries (with their Next chains) into viewer actions and
 * back: JavaScript, SubmitForm, ResetForm and Named actions.
 */
public class ActionConverter {

	/**
	 * Adds the actions of the dictionary and of its Next entries to actions. Other action kinds
	 * are skipped. The context and caches serve destinations and are not used by these kinds.
	 * 
	 * @return true if one of them is a JavaScript action
	 */
	public static boolean readActions(PDFDictionary action, Vector actions, NamedDestinations context, Object caches) throws PDFException {
		boolean script = false;
		String type = action.get("S") == null ? null : action.get("S").getName(); //$NON-NLS-1$
		if ("JavaScript".equals(type)) { //$NON-NLS-1$
			PdfObject js = action.get("JS"); //$NON-NLS-1$
			String text = js instanceof PdfStream ? new PDFString(((PdfStream) js).getDecodedBytes()).getString()
					: js == null ? null : js.getName();
			if (text != null) {
				actions.add(new ScriptAction(text));
				script = true;
			}
		} else if ("SubmitForm".equals(type)) { //$NON-NLS-1$
			PdfObject f = action.get("F"); //$NON-NLS-1$
			if (f instanceof PDFDictionary) {
				f = ((PDFDictionary) f).get("F"); //$NON-NLS-1$
			}
			try {
				if (f != null) {
					actions.add(new UriAction(new URL(f.getName()), (PdfArray) action.get("Fields"), ObjectUtils.toInt(action.get("Flags")))); //$NON-NLS-1$ //$NON-NLS-2$
				}
			} catch (MalformedURLException e) {
				// a submit to an address that is not a URL is skipped
			}
		} else if ("ResetForm".equals(type)) { //$NON-NLS-1$
			actions.add(new ResetFormAction((PdfArray) action.get("Fields"), ObjectUtils.toInt(action.get("Flags")))); //$NON-NLS-1$ //$NON-NLS-2$
		} else if ("Named".equals(type) && action.get("N") != null) { //$NON-NLS-1$ //$NON-NLS-2$
			actions.add(new NamedAction(action.get("N").getName())); //$NON-NLS-1$
		}

		PdfObject next = action.get("Next"); //$NON-NLS-1$
		if (next instanceof PDFDictionary) {
			script |= readActions((PDFDictionary) next, actions, context, caches);
		} else if (next instanceof PdfArray) {
			PdfArray a = (PdfArray) next;
			for (int i = 0; i < a.size(); i++) {
				if (a.getResolved(i) instanceof PDFDictionary) {
					script |= readActions((PDFDictionary) a.getResolved(i), actions, context, caches);
				}
			}
		}
		return script;
	}

	/**
	 * The action dictionary of a JavaScript, SubmitForm, ResetForm or Named action; null for
	 * other kinds. The context serves destinations and is not used by these kinds.
	 */
	public static PDFDictionary toDictionary(AnnotationItem item, NamedDestinations context) {
		PDFDictionary d = new PDFDictionary();
		d.put("Type", new PDFName("Action")); //$NON-NLS-1$ //$NON-NLS-2$
		if (item instanceof ScriptAction) {
			d.put("S", new PDFName("JavaScript")); //$NON-NLS-1$ //$NON-NLS-2$
			d.put("JS", new PDFString(((ScriptAction) item).getScript())); //$NON-NLS-1$
		} else if (item instanceof UriAction) {
			UriAction u = (UriAction) item;
			d.put("S", new PDFName("SubmitForm")); //$NON-NLS-1$ //$NON-NLS-2$
			PDFDictionary fs = new PDFDictionary();
			fs.put("FS", new PDFName("URL")); //$NON-NLS-1$ //$NON-NLS-2$
			fs.put("F", new PDFString(u.getUrl().toString())); //$NON-NLS-1$
			d.put("F", fs); //$NON-NLS-1$
			if (u.getFields() != null) {
				d.put("Fields", u.getFields()); //$NON-NLS-1$
			}
			d.put("Flags", new PdfInteger(u.getFlags())); //$NON-NLS-1$
		} else if (item instanceof ResetFormAction) {
			ResetFormAction r = (ResetFormAction) item;
			d.put("S", new PDFName("ResetForm")); //$NON-NLS-1$ //$NON-NLS-2$
			if (r.getFields() != null) {
				d.put("Fields", r.getFields()); //$NON-NLS-1$
			}
			d.put("Flags", new PdfInteger(r.getFlags())); //$NON-NLS-1$
		} else if (item instanceof NamedAction) {
			d.put("S", new PDFName("Named")); //$NON-NLS-1$ //$NON-NLS-2$
			d.put("N", new PDFName(((NamedAction) item).getName())); //$NON-NLS-1$
		} else {
			return null;
		}
		return d;
	}
}
