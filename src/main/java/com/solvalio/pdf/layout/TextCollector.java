package com.solvalio.pdf.layout;

import com.solvalio.pdf.content.TextLine;
import com.solvalio.pdf.content.ops.DrawOp;
import com.solvalio.pdf.content.ops.FormObject;
import com.solvalio.pdf.content.ops.TextOp;
import com.solvalio.pdf.content.ops.visit.ContentVisitor;
import com.solvalio.pdf.content.ops.state.GraphicsStateTracker;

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

    public TextCollector(GraphicsStateTracker gstate) {
    super(gstate);
    }

    public Vector collect(Vector content) {
    results = new Vector();
    visit(content);
    return results;
    }

    protected void visitObject(DrawOp obj) {
    if (obj instanceof TextOp) {
        // Each TextRun gets a line of its own from the text state in force, placed by the current
        // transform.
        results.add(new TextRun((TextOp)obj, new TextLine(state.textState), state.ctm));
    }
    }

    protected void visitForm(FormObject form) {
    // Form text comes from a nested collector whose copied state has the form matrix appended.
    GraphicsStateTracker gstate = state.copy();
    gstate.ctm.concatenate(form.getFormXObject().getMatrix());
    TextCollector collector = new TextCollector(gstate);
    results.addAll(collector.collect(form.getFormXObject().getOperations()));
    }
}
