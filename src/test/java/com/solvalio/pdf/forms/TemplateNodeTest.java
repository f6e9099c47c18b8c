/*
 * Tests how form data binds to a TemplateNode tree built from a template PropertyNode. The first
 * test binds by hand: it resolves each data child against the form subform, takes the row instance
 * from the child's position, and then reads fields back by name and instance. The second test
 * binds with bindToData, following a dataRef path.
 */
package com.solvalio.pdf.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import com.solvalio.xml.PropertyNode;

class TemplateNodeTest {

	private static PropertyNode xml(String s) throws Exception {
		PropertyNode n = new PropertyNode();
		n.parse(s);
		return n;
	}

	/** Binds data the way FieldTree does: each data child by name, the n-th to instance n. */
	@Test
	void dataBindsToNamedFieldsAndRepeatsMakeInstances() throws Exception {
		PropertyNode template = xml("<template><subform name='form1'>"
				+ "<subform name='row'><occur max='-1'/><field name='qty'/></subform>"
				+ "<field name='total'/><field name='note'><bind match='none'/></field></subform></template>");
		PropertyNode data = xml("<form1><row><qty>2</qty></row><row><qty>5</qty></row><total>7</total><note>x</note></form1>");
		TemplateNode root = new TemplateNode(null, template, true);

		TemplateNode form = root.resolveNode(data, 0);
		for (int i = 0; i < data.getChildCount(); i++) {
			PropertyNode d = data.getChildAt(i);
			// The data children are row, row, total and note, so the two rows get instances 0 and
			// 1 and the other children use 0.
			TemplateNode t = form.resolveNode(d, "row".equals(d.getName()) ? i : 0);
			if (t != null && "row".equals(d.getName())) {
				// Each row's only child, qty, is then bound inside that row instance.
				t.resolveNode(d.getChildAt(0), 0);
			}
		}

		assertEquals("7", root.findByName("total", 0, false).getData().getText());
		// The two data rows produced two row instances.
		assertEquals(2, form.countByName("row"));
		assertEquals("5", form.findByName("row", 1, false).findByName("qty", 0, false).getData().getText());
		assertNull(root.findByName("note", 0, false).getData(), "a field bound with match='none' takes no data");
	}

	@Test
	void datarefBindingFollowsThePath() throws Exception {
		PropertyNode template = xml("<template><subform name='form1'>"
				+ "<field name='city'><bind match='dataRef' ref='$.address.town'/></field></subform></template>");
		PropertyNode data = xml("<form1><address><town>Ghent</town></address></form1>");
		TemplateNode root = new TemplateNode(null, template, true);
		// city has no data node of its own name, so its value can only come through the ref to
		// address and town.
		root.bindToData(data);
		assertEquals("Ghent", root.findByName("city", 0, false).getData().getText());
	}
}
