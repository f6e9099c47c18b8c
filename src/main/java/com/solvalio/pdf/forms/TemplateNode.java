/*
 * Builds and navigates a tree that mirrors the container and field elements of a form template,
 * and binds its nodes to elements of a data document. Constructing with bindNow, or calling
 * bindChildren, walks the template recursively. resolveNode, findChild and findByName locate the
 * nth instance of a child. When asked, they create extra instances within the occur limits, moving
 * to a new parent instance once a container is full. bindToData then attaches each field to the
 * element found by resolving its bind reference. An attribute match is passed from resolvePath to
 * bindToData through a temporary marker attribute.
 */
package com.solvalio.pdf.forms;

import com.solvalio.xml.PropertyNode;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * A tree node for a form template. It indexes its container and field children both by element
 * type and by "name" attribute, each key mapping to a Vector of instances in insertion order.
 */
public class TemplateNode {
	/**
	 * Used only by createInstance, to add a fresh copy of this node to its parent once this node's
	 * children are full. It is null at the root.
	 */
	private TemplateNode parent;
	/**
	 * Both maps stay null until addToMap creates them for the first child. Readers such as
	 * findChild and findRecursive check for null first.
	 */
	private Hashtable childrenByType;
	private Hashtable childrenByName;
	private PropertyNode template = null;
	/**
	 * Set by resolveNode, setData or bindToData. bindToData fills it only while it is still null.
	 */
	private PropertyNode data = null;
	/**
	 * Set only when a field binds to an attribute. It names that attribute on data, and toString
	 * prints the attribute's value.
	 */
	private String referenceName = null;
	
	private static final String SUBFORM = "subform";
	private static final String SUBFORMSET = "subformset";
	private static final String FIELD = "field";
	private static final String AREA = "area";
	private static final String EXCLGROUP = "exclgroup";
	private static final String PAGESET = "pageset";
	private static final String PAGEAREA = "pagearea";
	
	/**
	 * resolvePath puts this attribute on the data element that holds an attribute match.
	 * bindToData copies it into referenceName and then removes it.
	 */
	private static final String SOLVALIO_REFERENCE = "solvalioReference";
	
	/**
	 * The entries are lower case, which is why bindChildren lower-cases element names before the
	 * lookup.
	 */
	private static HashSet CONTAINER_TYPES = new HashSet();
	
	static {
		CONTAINER_TYPES.add("subform");
		CONTAINER_TYPES.add("subformset");
		CONTAINER_TYPES.add("area");
		CONTAINER_TYPES.add("exclgroup");
		CONTAINER_TYPES.add("pageset");
		CONTAINER_TYPES.add("pagearea");
	}

	/**
	 * With bindNow true, the whole subtree is built at once, because bindChildren also creates its
	 * containers with bindNow set.
	 */
	public TemplateNode(TemplateNode parent, PropertyNode template, boolean bindNow) {
		this.template = template;
		this.parent = parent;
		
		if (bindNow)
			bindChildren();
	}
	
	/**
	 * Only container and field elements become nodes, and other children are ignored. Containers
	 * are built recursively but fields are not, so a field node's maps stay null.
	 */
	public void bindChildren() {
		for (int i = 0; i < template.getChildCount(); i++) {
			PropertyNode subItem = template.getChildAt(i);
			if (subItem.getName() != null) {
				if (CONTAINER_TYPES.contains(subItem.getName().toLowerCase())) {
					addChild(subItem, true);
				} else if (FIELD.equalsIgnoreCase(subItem.getName())) {
					addChild(subItem, false);
				}
			}
		}
	}
	
	/**
	 * A node without a name attribute can be reached only by type. The type key keeps the
	 * element's own case, so lookups by type must use that exact case.
	 */
	public TemplateNode addChild(PropertyNode template, boolean bindNow) {
		TemplateNode ct = new TemplateNode(this, template, bindNow);
		String strName = template.getAttribute("name");
		if (strName != null) {
			childrenByName = addToMap(childrenByName, strName, ct);
		}
		
		childrenByType = addToMap(childrenByType, template.getName(), ct);

		return ct;
	}
	
	
	/**
	 * Returns the map it was given, or a new one when that was null, so callers must store the
	 * result back.
	 */
	private Hashtable addToMap(Hashtable h, String key, TemplateNode node) {
		if (h == null)
			h = new Hashtable();
		
		Vector u = (Vector) h.get(key);
		if (u == null)	 {
			u = new Vector();
			h.put(key, u);
		}
		u.add(node);
		
		return h;		
	}
	
	/**
	 * A name starting with '#' selects by element type among direct children only. Any other name
	 * searches the subtree, counting only bound nodes. Both lookups allow creation, and ppa's name
	 * must be non-empty. Data is attached only when the found node's bind match is not "none".
	 */
	public TemplateNode resolveNode(PropertyNode ppa, int nIndex) {
		TemplateNode nestedNode = null;
		
		// a leading '#' refers to a child by type, otherwise by name
		if (ppa.getName().charAt(0) == '#') {
			nestedNode = findChild(ppa.getName().substring(1), nIndex, true);
		} else {
			nestedNode = findRecursive(ppa.getName(), nIndex, true, true);
		}
		
		if (nestedNode != null && isBound(nestedNode)){
			nestedNode.data = ppa;
		}
		
		return nestedNode;
	}
	
	public void setData(PropertyNode ppa) {
		data = ppa;
	}
	
	//look at the direct children by type only
	//i.e. shallow search
	public TemplateNode findChild(String name, int index, boolean createIfNeeded) {
		// Example with three instances of one type: index 1 returns the second. Index 5 with
		// createIfNeeded builds a new instance from the first one's template. Index 5 without it
		// returns the third only when this node's own occur max is below 5; otherwise the result
		// is null.
		if (childrenByType == null) {
			return null;
		}
		
		Vector u = (Vector) childrenByType.get(name);
		if (u != null) {
			if (u.size() > index) {
				return (TemplateNode) u.get(index);
			} else if (createIfNeeded) {
				return createInstance(name, ((TemplateNode) u.get(0)).template);
			} else if (getMaxOccurrences(template) < index) {
				return (TemplateNode) u.get(u.size() - 1);
			}
		}
		
		return null;
	}
	
	/**
	 * A missing occur child or max attribute gives 1. createInstance treats a max of -1 as
	 * unlimited.
	 */
	private int getMaxOccurrences(PropertyNode template) {
		int max = 1;
		PropertyNode occurance = template.getChild("occur");
		if (occurance != null) {
			max = occurance.getIntAttribute("max", 1);
		}
		
		return max;
	}
	
	private int countInstances(PropertyNode template) {
		Vector u = null;
		
		String name = template.getAttribute("name");
		if (name != null) {
			// childrenByName may be null here when no child has a "name" attribute, which throws a
			// NullPointerException.
			u = (Vector) childrenByName.get(name);
		} else {
			u = (Vector) childrenByType.get(template.getName());
		}
		
		if (u != null)
			return u.size();
		else 
			return 0;
	}
	
	/**
	 * Example with occur max 2 and two instances already present: if the parent may hold another
	 * copy of this node, that copy is added, fully built, and searched for the first instance of
	 * the name. Otherwise the result is null. A max of -1, or a count below the max, adds the new
	 * instance directly here.
	 */
	private TemplateNode createInstance(String name, PropertyNode templateNode) {
		int maxOccurances = getMaxOccurrences(templateNode);
		int existingInstances = countInstances(templateNode);
		if (maxOccurances != -1) {
			if (existingInstances >= maxOccurances) {
				if (parent != null) {
					int parentMax = parent.getMaxOccurrences(this.template);
					int parentActual = parent.countInstances(this.template);
					if (parentMax == -1 || parentActual < parentMax) {
						return parent.addChild(this.template, true).findByName(name, 0, true);
					}	
				}
				
				return null;
			}
		}
		
		return addChild(templateNode, true);
	}
	
	//look down all levels (recursive)
	//fields and subforms
	public TemplateNode findByName(String name, int index, boolean createIfNeeded) {
		return findRecursive(name, index, createIfNeeded, false);
	}
	
	/**
	 * A name found at this level ends the search here, even when no node is returned; only names
	 * absent here lead into the children. With bound true, index counts only nodes whose bind
	 * match is not "none", but creation and the fallback use the full list. Children are visited
	 * in Hashtable enumeration order, which is not insertion order, so when several subtrees hold
	 * the name, which one wins is not fixed.
	 */
	private TemplateNode findRecursive(String name, int index, boolean createIfNeeded, boolean bound) {
		//check ourselves
		if (childrenByName != null) {
			Vector u = (Vector) childrenByName.get(name);
			if (u != null) {
				Vector b = null;
				
				if(bound){
					b = filterBound(u);
				} else {
					b = u;
				}
				
				if (b.size() > index && index > -1) {
					return (TemplateNode) b.get(index);
				} else if (createIfNeeded) {
					return createInstance(name, ((TemplateNode) u.get(0)).template);
				} else if (getMaxOccurrences(template) < index) {
					return (TemplateNode) u.get(u.size() - 1);
				}
				
				return null;
			}
		}
		
		//check children
		if (childrenByType != null) {
			
			Enumeration e = childrenByType.elements();
			while(e.hasMoreElements()){
				Vector vecSubNodes =  (Vector) e.nextElement();
				for(int i = 0; i < vecSubNodes.size();i++){
					TemplateNode ctn =  ((TemplateNode) vecSubNodes.get(i)).findRecursive(name, index, createIfNeeded, bound);
					if(ctn != null)
						return ctn;
				}
			}	
		} else {
			return null;
		}
		
		return null;
	}
	
	/**
	 * Counts direct children only; matches deeper in the tree are not included.
	 */
	public int countByName(String name) {
		if (childrenByName != null) {
			Vector u = (Vector) childrenByName.get(name);
			if (u != null)
				return u.size();
		}
		
		return 0;
	}
	
	public PropertyNode getTemplate() {
		return template;
	}
	
	public PropertyNode getData() {
		return data;
	}
	
	public String getReferenceName() {
		return referenceName;
	}
	
	public String toString() {
		StringBuffer s = new StringBuffer("[Template - ");
		String name = template.getAttribute("name");
		
		if (name != null) {
			s.append(name);
		} else {
			s.append(template.getName());
		}
		
		s.append(", Data - ");
		if (data == null) {
			 s.append("null");
		} else if (referenceName != null) {
			// For a field bound to an attribute, the attribute's value is shown instead of the
			// element name.
			s.append(data.getAttributeValue(referenceName).toString());
		} else {
			s.append(data.getName());
		}
		
		s.append("]");
		
		return s.toString();
	}
	
	/**
	 * Fields are bound before descending into containers, and a field that already has data is
	 * skipped, so repeated calls keep earlier bindings. "dataref" resolves the bind's ref path
	 * from data. "global" takes the child of data named after the field.
	 */
	public void bindToData(PropertyNode data) {		
		if(childrenByType == null || childrenByType.size() == 0){
			return;
		}
		
		Vector fields = (Vector) childrenByType.get(FIELD);
		if (fields != null) {
			for (int i = 0; i < fields.size(); i++) {
				TemplateNode currentField = (TemplateNode) fields.get(i);
				if (currentField.data == null) {
					PropertyNode bind = currentField.template.getChild("bind");
					if (bind != null) {
						String match = bind.getAttribute("match");
						if ("dataref".equalsIgnoreCase(match)) {
							String reference = bind.getAttribute("ref");
							if (reference != null) {
								currentField.data = resolvePath(reference, data);
								//store reference name, set by resolvePath when the reference names an attribute
								if (currentField.data != null) {
									currentField.referenceName = currentField.data.getAttribute(SOLVALIO_REFERENCE);
									currentField.data.removeAttribute(SOLVALIO_REFERENCE);
								}
							}
						} if ("global".equalsIgnoreCase(match)) {
							currentField.data = getNamedChild(currentField.getTemplate().getAttributeValue("name").toString(), data); 
						}
					}
				}
			}
		}
		
		// Every container receives the same data element rather than a child of it, so all ref
		// paths resolve from this root. Pageset and pagearea nodes are not visited.
		bindChildrenOfType(SUBFORM, data);
		bindChildrenOfType(SUBFORMSET, data);
		bindChildrenOfType(AREA, data);
		bindChildrenOfType(EXCLGROUP, data);
	}
	
	private void bindChildrenOfType(String type, PropertyNode data) {
		Vector subforms = (Vector) childrenByType.get(type);
		if (subforms != null) {
			for (int i = 0; i < subforms.size(); i++) {
				TemplateNode currentSubform = (TemplateNode) subforms.get(i);
				currentSubform.bindToData(data);
			}
		}
	}
	
	private PropertyNode getNamedChild(String name, PropertyNode parent) {
		return parent.getChild(name);
	}
	
	/**
	 * Namespace prefixes come only from xmlns: attributes on the root data element and are tried
	 * before the bare name. Example: "item[2]" with a prefix p tries p:item and then item, and the
	 * first whose list reaches index 2 supplies the third element. A subscript that does not parse
	 * leaves the index at 0.
	 */
	private PropertyNode resolvePath(String reference, PropertyNode data) {
		PropertyNode current = data;
		Vector vecNameSpace = new Vector();
		vecNameSpace.add("");

		
		//get name spaces
		Enumeration eNames = current.getAttributeNames();
		if(eNames!= null){
			while(eNames.hasMoreElements()){
			  String strName = eNames.nextElement().toString();
			  if(strName.startsWith("xmlns:"))
				  vecNameSpace.add(0,strName.replaceFirst("xmlns:", "") +":");
			}
		}
		
		// Parse the reference string
		StringTokenizer tokenizer = new StringTokenizer(reference, ".");
		while (tokenizer.hasMoreTokens()) {
			String current2 = tokenizer.nextToken();
			
			if (current2.equalsIgnoreCase("$record") || current2.equalsIgnoreCase("$")) {
				continue; // Skip the current record root
			}
			
			int index = 0;
			
			// Recover the index
			if (current2.endsWith("]")) {
				// There is probably an array subscript
				try{
					index = Integer.parseInt(current2.substring(current2.lastIndexOf('[') + 1, current2.lastIndexOf(']')));
				} catch (Exception ex){/*Ignore*/}
				
				current2 = current2.substring(0, current2.lastIndexOf('['));
			}
			
			Vector children = new Vector(0);
			for(int i=0;i< vecNameSpace.size();i++){
				children = current.getChildrenByName(vecNameSpace.get(i)+current2);
				if (index < children.size()) {
					current = (PropertyNode) children.get(index);
					break;
				} else if (i == vecNameSpace.size()-1 && (tokenizer.hasMoreTokens() || children.size() > 0)) {
					return null;
				}
			}
			
			// An attribute match returns the element that holds the attribute, marked with the
			// attribute's name for bindToData.
			if(children.size() == 0){
				for(int i=0;i< vecNameSpace.size();i++){
					if(current.getAttributeValue(vecNameSpace.get(i)+current2) != null){
						//found attribute value
						current.setAttribute(SOLVALIO_REFERENCE, vecNameSpace.get(i)+current2);
						return current;
						
					}
					else if(i==vecNameSpace.size()-1)
						return null;
				}
			}
		}
		
		return current;
	}
	
	/**
	 * Returns the direct children of one type in insertion order, or null when there are none of
	 * that type.
	 */
	public Vector getInstances(String type) {
		return (Vector) childrenByType.get(type);
	}
	
	/**
	 * Only an explicit bind match of "none" makes a node unbound. A node with no bind element
	 * counts as bound.
	 */
	private boolean isBound(TemplateNode tn){
		//check if there is a bind type of none
		PropertyNode property = tn.template.getChild("bind");
		if(property != null){
			if("none".equalsIgnoreCase(property.getAttribute("match")))
				return false;
		}

		return true;
	}
	
	/**
	 * The kept nodes stay in their original order, so an index counts the same way across both
	 * lists.
	 */
	private Vector filterBound(Vector vecNodes){
		if(vecNodes == null)
			return null;
		
		Vector vecReturn = new Vector();
		
		for(int i=0;i<vecNodes.size();i++){
			TemplateNode tn = ((TemplateNode)vecNodes.get(i));
			
			if(isBound(tn))
				vecReturn.add(tn);
		}
		
		return vecReturn;
	}
}
