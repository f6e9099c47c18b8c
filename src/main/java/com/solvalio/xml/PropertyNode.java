package com.solvalio.xml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.helpers.DefaultHandler;

/**
 * An XML element: a name, attributes kept in insertion order, child elements and text. Used for
 * XFDF, XFA data and the debug trees of PDF objects.
 */
public class PropertyNode {
	private String name;
	/**
	 * The Hashtable holds the values and attributeNames holds their order. The two must change
	 * together, as setAttribute and removeAttribute do. A Hashtable takes no null key.
	 */
	private Hashtable attributes = new Hashtable();
	private Vector attributeNames = new Vector();
	private Vector<PropertyNode> children = new Vector<PropertyNode>();
	private String text;

	/**
	 * An unnamed node, to be filled by parse, load or read.
	 */
	public PropertyNode() {
	}

	public PropertyNode(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String getTag() {
		return name;
	}

	/**
	 * The value is stored as its string form; null removes the attribute.
	 */
	public void setAttribute(String key, Object value) {
		if (value == null) {
			removeAttribute(key);
			return;
		}
		// A key that is set again keeps its first position; only a new key is appended.
		if (!attributes.containsKey(key))
			attributeNames.addElement(key);
		attributes.put(key, value.toString());
	}

	public void addAttribute(String key, Object value) {
		setAttribute(key, value);
	}

	public void removeAttribute(String key) {
		attributes.remove(key);
		attributeNames.removeElement(key);
	}

	public String getAttribute(String key) {
		return (String) attributes.get(key);
	}

	public String getAttributeValue(String key) {
		return getAttribute(key);
	}

	public String getString(String key) {
		return getAttribute(key);
	}

	public Enumeration getAttributeNames() {
		return attributeNames.elements();
	}

	public int getIntAttribute(String key, int def) {
		try {
			// A missing attribute makes trim throw a NullPointerException. It is caught together
			// with bad numbers, so both give def.
			return Integer.parseInt(getAttribute(key).trim());
		} catch (RuntimeException e) {
			return def;
		}
	}

	public int getInt(String key) {
		return getIntAttribute(key, 0);
	}

	public double getDoubleAttribute(String key) {
		try {
			// As with getIntAttribute, a missing or unparsable value gives 0, not an exception.
			return Double.parseDouble(getAttribute(key).trim());
		} catch (RuntimeException e) {
			return 0;
		}
	}

	public double getDouble(String key) {
		return getDoubleAttribute(key);
	}

	/**
	 * Returns true for trueValue, false for falseValue and def for a missing or other value.
	 */
	public boolean getBooleanValue(String key, String trueValue, String falseValue, boolean def) {
		String v = getAttribute(key);
		// equalsIgnoreCase is false for null, so a missing attribute falls through to def.
		// trueValue and falseValue must not be null.
		if (trueValue.equalsIgnoreCase(v))
			return true;
		if (falseValue.equalsIgnoreCase(v))
			return false;
		return def;
	}

	public void addChild(PropertyNode child) {
		children.addElement(child);
	}

	public void removeChild(PropertyNode child) {
		children.removeElement(child);
	}

	/**
	 * This is the live vector, so changes made through it change this node.
	 */
	public Vector<PropertyNode> getChildren() {
		return children;
	}

	public int getChildCount() {
		return children.size();
	}

	public PropertyNode getChildAt(int i) {
		return children.elementAt(i);
	}

	public PropertyNode getChild(int i) {
		return getChildAt(i);
	}

	/**
	 * The first child with the given name, or null.
	 */
	public PropertyNode getChild(String childName) {
		for (PropertyNode c : children)
			if (childName.equals(c.name))
				return c;
		return null;
	}

	public Vector<PropertyNode> getChildrenByName(String childName) {
		Vector<PropertyNode> res = new Vector<PropertyNode>();
		for (PropertyNode c : children)
			if (childName.equals(c.name))
				res.addElement(c);
		return res;
	}

	public Vector<PropertyNode> getChildrenNamed(String childName) {
		return getChildrenByName(childName);
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getValue() {
		return text;
	}

	public void setValue(String value) {
		this.text = value;
	}

	/**
	 * The attribute of that name, or else the text of the child of that name.
	 */
	public String getValue(String key) {
		String v = getAttribute(key);
		// Null when there is neither an attribute nor a child of that name, or when the child has
		// no text.
		if (v == null && getChild(key) != null)
			v = getChild(key).getText();
		return v;
	}

	/**
	 * Follows a path of child names separated by '.' or '/' and returns the text found there, or
	 * an empty string.
	 */
	public Object evaluate(String path) {
		PropertyNode n = this;
		// Empty parts from leading, trailing or doubled separators are skipped. So is a part equal
		// to the current node's name, so on a node named form, "/form/field.value" and
		// "field/value" reach the same child. A child with its parent's name cannot be stepped
		// into. An empty path gives this node's own text.
		for (String part : path.split("[./]")) {
			if (part.length() == 0 || part.equals(n.name))
				continue;
			n = n.getChild(part);
			if (n == null)
				return "";
		}
		// Never null: a missing path and a node without text both give "".
		return n.text == null ? "" : n.text;
	}

	/**
	 * Sets the text of the child of that name, adding the child when it is missing.
	 */
	public void setProperty(String key, String value) {
		PropertyNode c = getChild(key);
		if (c == null) {
			c = new PropertyNode(key);
			addChild(c);
		}
		c.setText(value);
	}

	/**
	 * Replaces this node's name, attributes, text and children with the root element read from is.
	 * A failure to read is an IOException, bad XML an XmlParseException.
	 */
	public void parse(InputStream is) throws XmlParseException, IOException {
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			// Any document with a DOCTYPE fails to parse. A parser that lacks this feature throws
			// here, and that also ends as an XmlParseException.
			f.setExpandEntityReferences(false);
			f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder db = f.newDocumentBuilder();
			// DefaultHandler ignores warnings and recoverable errors and throws on fatal ones. So
			// only fatal errors stop the parse, and nothing is printed.
			db.setErrorHandler(new DefaultHandler());
			Document doc = db.parse(is);
			// The node is cleared only after the whole document has parsed, so a failed parse
			// leaves it unchanged.
			name = null;
			attributes.clear();
			attributeNames.clear();
			children.clear();
			text = null;
			fill(this, doc.getDocumentElement());
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			// Parser, configuration and runtime failures all become XmlParseException; only
			// IOException passes through.
			throw new XmlParseException(e);
		}
	}

	public void parse(String xml) throws XmlParseException {
		try {
			// Reading a byte array does not fail, but the IOException is still wrapped so that
			// this form declares only XmlParseException.
			parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
		} catch (IOException e) {
			throw new XmlParseException(e);
		}
	}

	public void load(InputStream is) throws XmlParseException, IOException {
		parse(is);
	}

	public void load(File file) throws XmlParseException, IOException {
		try (InputStream is = new FileInputStream(file)) {
			parse(is);
		}
	}

	public void read(InputStream is) throws XmlParseException, IOException {
		parse(is);
	}

	public void read(File file) throws XmlParseException, IOException {
		load(file);
	}

	private static void fill(PropertyNode node, Element el) {
		node.name = el.getTagName();
		NamedNodeMap atts = el.getAttributes();
		// Attribute order is whatever the DOM's NamedNodeMap gives, which need not be the order in
		// the source.
		for (int i = 0; i < atts.getLength(); i++)
			node.setAttribute(atts.item(i).getNodeName(), atts.item(i).getNodeValue());
		StringBuffer sb = null;
		NodeList nl = el.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			// Only elements, text and CDATA are used. Comments, processing instructions and entity
			// reference nodes add nothing.
			Node n = nl.item(i);
			if (n instanceof Element) {
				PropertyNode c = new PropertyNode();
				fill(c, (Element) n);
				node.addChild(c);
			} else if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
				if (sb == null)
					sb = new StringBuffer();
				sb.append(n.getNodeValue());
			}
		}
		// Text pieces around child elements are joined, so <a> x <b/> y </a> gets the text "x  y".
		// A leaf keeps its text untrimmed, and whitespace-only text beside children is dropped.
		// <a></a> has null text and writes back as <a/>.
		if (sb != null && (node.children.isEmpty() || sb.toString().trim().length() > 0))
			node.text = node.children.isEmpty() ? sb.toString() : sb.toString().trim();
	}

	/**
	 * Writes the tree as UTF-8 XML with a declaration.
	 */
	public void write(OutputStream os) throws IOException {
		write(os, true);
	}

	public void write(OutputStream os, boolean withDeclaration) throws IOException {
		StringBuffer sb = new StringBuffer();
		if (withDeclaration)
			sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		append(sb);
		os.write(sb.toString().getBytes("UTF-8"));
		// The stream is flushed but left open; the caller closes it.
		os.flush();
	}

	public void saveTo(File file) throws IOException {
		try (OutputStream os = new FileOutputStream(file)) {
			write(os);
		}
	}

	private void append(StringBuffer sb) {
		sb.append('<').append(name);
		for (int i = 0; i < attributeNames.size(); i++) {
			String k = (String) attributeNames.elementAt(i);
			sb.append(' ').append(k).append("=\"").append(escape((String) attributes.get(k), true)).append('"');
		}
		// Only null text with no children gives a self-closing tag; empty text writes <a></a>.
		if (children.isEmpty() && text == null) {
			sb.append("/>");
			return;
		}
		sb.append('>');
		// Text is always written before the children, whatever its place when it was read.
		if (text != null)
			sb.append(escape(text, false));
		for (PropertyNode c : children)
			c.append(sb);
		sb.append("</").append(name).append('>');
	}

	private static String escape(String s, boolean attribute) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// Quotes are escaped only in attributes, which append always wraps in double quotes.
			// Apostrophes are left as they are.
			if (c == '<')
				sb.append("&lt;");
			else if (c == '>')
				sb.append("&gt;");
			else if (c == '&')
				sb.append("&amp;");
			else if (c == '"' && attribute)
				sb.append("&quot;");
			else
				sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * The element as XML text, without a declaration.
	 */
	public String toString() {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			write(bos, false);
			return bos.toString("UTF-8");
		} catch (IOException e) {
			// Fallback only; writing to a byte array does not fail.
			return "<" + name + "/>";
		}
	}
}
