/*
 * Builds a TemplateNode tree from a form PropertyNode, matches a data tree against it, and
 * resolves field names to template nodes. populate first tries to resolve the whole datasets node
 * under the root. If that fails, it attaches the data to the root's first "subform" instance and
 * walks the data children from there. Each data child is paired with an occurrence index counted
 * per tag name, so repeated sibling names map to successive template instances. Name lookups split
 * a segment into a name and an optional bracketed index, then search by child name ('#' prefix) or
 * by name.
 */
package com.solvalio.pdf.forms;

import com.solvalio.xml.PropertyNode;
import com.solvalio.logging.Log;

import java.util.Hashtable;

public class FieldTree {
	public TemplateNode root;
	
	public FieldTree(PropertyNode form) {
		root = new TemplateNode (null, form, true);
	}
	
	public void populate(PropertyNode datasets) {
		// Index 0 resolves datasets itself against the root; on success its descendants have
		// already been filled.
		if (!matchAndFill(root, datasets, 0)) {
			// Requires at least one "subform" instance under the root, since get(0) throws
			// otherwise.
			TemplateNode subform = (TemplateNode)root.getInstances("subform").get(0); //$NON-NLS-1$
			subform.setData(datasets);
			Hashtable tagCounter = new Hashtable();
			fillIndexes(subform, datasets, tagCounter);
		}
		// Binding runs in both branches, after every index has been assigned.
		root.bindToData(datasets);
	}
	
	private boolean matchAndFill(TemplateNode template, PropertyNode dataNode, int index) {
		TemplateNode targetField = template.resolveNode(dataNode, index);
		// A fresh counter per matched node restarts occurrence numbering under each parent.
		Hashtable tagCounter = new Hashtable();
		
		if (targetField != null)
			fillIndexes(targetField, dataNode, tagCounter);
		else
			Log.debug("NO MATCH - " + dataNode.getName()); //$NON-NLS-1$
		
		return targetField != null;
	}
	
	private void fillIndexes(TemplateNode template, PropertyNode dataNode, Hashtable tagCounter) {
		
		for (int i = 0; i < dataNode.getChildCount(); i++) {
			PropertyNode child = dataNode.getChild(i);
			Integer ind = (Integer)tagCounter.get(child.getName());
			
			// Example: children a, b, a get indexes 0, 0 and 1.
			if (ind == null)
				ind = new Integer (0);
			else
				ind = new Integer(ind.intValue() + 1);
			
			tagCounter.put(child.getName(), ind);
			
			// A child that fails to resolve is only logged, and its whole subtree is skipped.
			matchAndFill(template, dataNode.getChild(i), ind.intValue());
		}
		
	}
	
	public TemplateNode findField(FormField field) {
		if (field.getParent() == null)
			return resolveSegment(root, field.getPartialName());
		else {
			TemplateNode parent = findField(field.getParent());
			if (parent != null) {
				// A partial name ending in a backslash resolves to its parent's node itself.
				if (field.getPartialName().endsWith("\\")) //$NON-NLS-1$
					return parent;
				
				String name = resolveFullName(field.getParent(), field.getPartialName());
				return resolveSegment(parent, name);
			} else
				
				return null;
		}
	}
	
	/**
	 * Walks up ancestors whose partial names end in a backslash, prefixing each one with its
	 * backslashes turned into dots; example: parent "a\" and name "b" give "a.b".
	 */
	private String resolveFullName(FormField field, String name) {
		if (field != null && field.getPartialName().endsWith("\\"))  //$NON-NLS-1$
			return resolveFullName(field.getParent(), field.getPartialName().replace('\\', '.') + name);
		else
			return name;
	}
	
	public TemplateNode findByName(String fullName) {
		return resolveSegment(root, fullName);
	}
	
	public TemplateNode resolveSegment(TemplateNode parent, String segment) {
		int index = 0;
		
		//Index within brackets
		int indLeft = segment.indexOf('[');
		int indRight = segment.indexOf(']');
		// Missing or reversed brackets leave the index at 0 and the segment unchanged.
		if (indLeft != -1 && indRight != -1 && indRight > indLeft) {
			try {
				// Example: "field[2]" gives index 2 and name "field"; a non-numeric index returns
				// null.
				index = Integer.parseInt(segment.substring(indLeft + 1, indRight));
			} catch (Throwable t) {
				return null;
			}
			segment = segment.substring(0, indLeft);
		}
		
		
		// A segment that is empty after stripping, such as "[1]", returns null.
		if (segment.length() > 0) {
			if (segment.charAt(0) == '#')
				return parent.findChild(segment.substring(1), index, false);
			else
				return parent.findByName(segment, index, false);
		}else
			return null;
	}
}
