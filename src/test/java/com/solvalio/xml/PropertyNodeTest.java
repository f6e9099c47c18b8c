package com.solvalio.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;

import org.junit.jupiter.api.Test;

class PropertyNodeTest {
	@Test
	void readsAndWritesXfdf() throws Exception {
		PropertyNode root = new PropertyNode();
		root.parse("<?xml version=\"1.0\"?><xfdf xmlns=\"http://ns.adobe.com/xfdf/\"><fields>"
				+ "<field name=\"a&amp;b\"><value>1 &lt; 2</value></field><field name=\"c\"/></fields></xfdf>");
		assertEquals("xfdf", root.getName());
		PropertyNode fields = root.getChild("fields");
		assertEquals(2, fields.getChildrenNamed("field").size());
		PropertyNode field = fields.getChildAt(0);
		assertEquals("a&b", field.getAttribute("name"));
		assertEquals("1 < 2", field.getChild("value").getText());

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		root.write(bos);
		PropertyNode again = new PropertyNode();
		again.parse(bos.toString("UTF-8"));
		assertEquals(root.toString(), again.toString());
		assertEquals("1 < 2", again.evaluate("fields.field.value"));

		assertThrows(XmlParseException.class, () -> new PropertyNode().parse("<open>"));
	}
}
