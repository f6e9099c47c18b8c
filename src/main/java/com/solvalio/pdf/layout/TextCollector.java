package com.solvalio.pdf.layout;

import com.solvalio.pdf.content.ops.ContentObject;
import com.solvalio.pdf.content.ops.FormObject;
import com.solvalio.pdf.content.ops.TextObject;
import com.solvalio.pdf.content.ops.visit.ContentVisitor;
import com.solvalio.pdf.content.ops.visit.GraphicsState;

import java.awt.geom.Rectangle2D;
import java.util.Vector;

/**
 * Utility class for collecting text objects in a Content object.
 */
public class TextCollector extends ContentVisitor {
    /**
     * Replaced by each collect call; visitObject and visitForm add to it, so they must run within
     * collect.
     */
    private Vector results;

    public TextCollector(Rectangle2D bounds) {
    super(bounds);
    }

    public TextCollector(GraphicsState gstate) {
    super(gstate);
    }

    public Vector collect(Vector content) {
    results = new Vector();
    visit(content);
    return results;
    }

    protected void visitObject(ContentObject obj) {
    if (obj instanceof TextObject) {
        // The text state's transform is reset from the resources before each run, so every TextRun
        // is built with it together with the current transform.
        state.textState.transform = state.resources.getTransform();
        results.add(new TextRun((TextObject)obj, state.textState, state.transform));
    }
    }

    protected void visitForm(FormObject form) {
    // Form text comes from a nested collector whose copied state has the form matrix appended.
    GraphicsState gstate = state.copyState();
    gstate.transform.concatenate(form.getForm().getMatrix());
    TextCollector collector = new TextCollector(gstate);
    results.addAll(collector.collect(form.getForm().getContent()));
    }
}
