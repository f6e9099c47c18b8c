package com.solvalio.reference;

import com.solvalio.document.PdfPage;
import com.solvalio.layout.items.LayoutItem;
import com.solvalio.layout.items.NamedItem;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annotation.Annotation2;
import com.solvalio.pdf.annotation.StickyNoteAnnotation;
import com.solvalio.pdf.content.ops.FormOp;
import com.solvalio.pdf.graphics.resources.PageResources;
import com.solvalio.pdf.stream.ObjectUtils;

import java.awt.geom.AffineTransform;
import java.util.Set;
import java.util.Vector;

/**
 * Refers by name to an annotation placed on a page.
 */
public class NamedReference extends LayoutItem implements NamedItem {
	/**
	 * The page that owns the annotation
	 */
	private PdfPage document;

	/**
	 * The referred annotation
	 */
	private Annotation2 target;
	
	/**
	 * The resources that hold the name
	 */
	private PageResources registry;
	
	/**
	 * The name used in the appearance
	 */
	private String name;

	public NamedReference(PdfPage document, Annotation2 target, PageResources registry, AffineTransform at, String name) {

		// The transform argument is not kept; only the page, annotation, resources and name are
		// stored.
		this.document = document;
		this.target = target;
		this.registry = registry;
		this.name = name;
	}

	public void refreshName() throws PDFException {
		// The appearance is cast to this class, so a page that returns any other kind of
		// appearance makes this throw.
		NamedReference ref = (NamedReference)document.getAnnotationAppearance(target);
		if (ref != null) {
			name = ref.getName();
		}
	}

	@Override
	public void detach() throws PDFException {

		// drop the page entry and add the annotation to the page again
		target.getDictionary().remove("P");
		// The annotation is added to the page again only after its page entry is gone.
		document.addAnnotation(target);
		
		// do the same for grouped sticky notes that have a state model
		if (target.getGroups() != null) {
			// Only group members that are sticky notes with a state model are moved; other members
			// stay as they are.
			for (String group : (Set<String>) target.getGroups().keySet()) {
				Vector<Annotation2> members = target.getGroup(group);
				for (int i = 0; i < members.size(); i++) {
					Annotation2 member = members.get(i);
					if (member instanceof StickyNoteAnnotation && ((StickyNoteAnnotation)member).getStateModel() != null) {
						member.getDictionary().remove("P");
						document.addAnnotation(member);
					}
				}
			}
		}
		
		// remove from the resources
		registry.removeResource(name);

		// remove the content entries around the operator that uses this name
		Vector<Object> obs = document.getDisplayList();
		// The loop stops at index 2 so that the four entries from i - 2 through i + 1 all exist;
		// an operator in the first two slots is never matched.
		for (int i = obs.size() - 1; i >= 2; i--) {
			Object ob = obs.get(i);
			if (ob instanceof FormOp) {
				FormOp list = (FormOp) ob;
				if (ObjectUtils.areEqual(name, list.getResourceName())) {
					// Each remove shifts the rest left, so four removes at i - 2 take out the two
					// entries before the operator, the operator and the one after it.
					obs.remove(i - 2);
					obs.remove(i - 2);
					obs.remove(i - 2);
					obs.remove(i - 2);
					// Only the last operator that uses the name is removed.
					break;
				}
			}
		}

		document.flushContent();
	}

	@Override
	public String getName() {
		return name;
	}

}
