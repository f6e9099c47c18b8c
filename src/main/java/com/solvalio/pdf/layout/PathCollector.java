/*
 * Walks a list of content operations with the ContentVisitor base and gathers the path of each
 * path-painting operation, mapped by the current transform. collect replaces the shared result
 * vector before visiting, so each call returns only the paths from its own walk. Form objects get
 * a nested collector whose results are appended.
 */
package com.solvalio.pdf.layout;

import com.solvalio.pdf.content.ops.DrawOp;
import com.solvalio.pdf.content.ops.FormObject;
import com.solvalio.pdf.content.ops.PathPaintOp;
import com.solvalio.pdf.content.ops.visit.ContentVisitor;
import com.solvalio.pdf.content.ops.state.GraphicsStateTracker;

import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.util.Vector;

/**
 * Utility class for collecting paths in a Content object.
 */
public class PathCollector extends ContentVisitor {
    private Vector paths;

    public PathCollector(Rectangle2D bounds) {
    super(bounds);
    }

    public PathCollector(GraphicsStateTracker gstate) {
    super(gstate);
    }

    public Vector collect(Vector content) {
    paths = new Vector();
    visit(content);
    return paths;
    }

    protected void visitObject(DrawOp obj) {
    if (obj instanceof PathPaintOp) {
        GeneralPath gpath = ((PathPaintOp)obj).getPath();
        // createTransformedShape builds a new shape, so the operation's own path is not changed.
        gpath = new GeneralPath(state.ctm.createTransformedShape(gpath));
        paths.add(gpath);
    }
    }

    protected void visitForm(FormObject form) {
    // A fresh collector gets a copied state with the form's matrix concatenated, and its own
    // result vector.
    GraphicsStateTracker gstate = state.copy();
    gstate.ctm.concatenate(form.getFormXObject().getMatrix());
    PathCollector collector = new PathCollector(gstate);
    paths.addAll(collector.collect(form.getFormXObject().getOperations()));
    }
}
