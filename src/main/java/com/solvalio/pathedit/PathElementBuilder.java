package com.solvalio.pathedit;

import com.solvalio.document.LayeredPage;
import com.solvalio.document.PdfDocument;
import com.solvalio.document.PdfPage;
import com.solvalio.pdf.loupe.PageView;
import com.solvalio.pdf.content.ops.DrawOp;
import com.solvalio.pdf.content.ops.ImageOp;
import com.solvalio.pdf.content.ops.FormObject;
import com.solvalio.pdf.content.ops.TextStringOp;
import com.solvalio.pdf.content.ops.PathPaintOp;
import com.solvalio.pdf.content.ops.ShadingOp;
import com.solvalio.pdf.content.ops.TextLineOp;
import com.solvalio.pdf.content.ops.TextArrayOp;
import com.solvalio.pdf.content.ops.TextShowOperator;
import com.solvalio.pdf.content.ops.visit.ContentVisitor;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.content.ops.state.GraphicsStateTracker;

import java.util.Vector;

/**
 * An object used to classify the content stream into manipulatable objects.
 */
public class PathElementBuilder extends ContentVisitor {
	Vector sourceElements; 
	Vector resultElements;
	
	private AnnotationHost context;
	private PageContext style;
	
	public PathElementBuilder (LayeredPage page, PageContext style) {
		super(page.getGraphicsContext());
		this.context = page;
		this.style = style;
	}

	public PathElementBuilder (PdfPage page, AnnotationHost context, PageContext style) {
		super(page.getGraphicsContext());
		this.context = context;
		this.style = style;
	}
	
	public PathElementBuilder(GraphicsStateTracker gs, AnnotationHost context,
			PageContext style) {
		super(gs);
		this.context = context;
		this.style = style;
	}

	public PathElementBuilder(PageView page, PageContext style) {
		this((LayeredPage) page.getPage(), style);
	}

	/**
	 * Entry point for analyzing the content stream.
	 * @param genericManipulatables
	 * @return a collection of path elements.
	 */
	public Vector collectElements(Vector genericManipulatables) {
		// Both vectors are replaced on every call, so results from an earlier call are not
		// accumulated; visit calls visitObject and visitForm, which fill resultElements.
		sourceElements = genericManipulatables;
		resultElements = new Vector();
		
		visit(sourceElements);
		return resultElements;
	}
	
	/**
	 * Callback from the visitor superclass for recognized manipulatable objects.
	 * @param op the drawing operator that was found
	 * @pre resultElements must be initialized, typically in collectElements
	 */
	protected void visitObject(DrawOp op) {
		// Each recognized drawing operator becomes one element, and every element receives the
		// shared source and result vectors. Any operator type not listed here produces no element.
		if (op instanceof PathPaintOp) {
			resultElements.add(new MarkupGroup((PathPaintOp)op, state, context, sourceElements, resultElements, style));
		} else if (op instanceof ImageOp) {
			resultElements.add(new FieldGroup((ImageOp)op, state, context, sourceElements, resultElements, style));
		} else if (op instanceof TextShowOperator) {
			resultElements.add(new CharRunElement((TextShowOperator) op, state, context, sourceElements, resultElements, style));
		} else if (op instanceof TextArrayOp) {
			// Text runs for which isSkipped returns true produce no element.
			if (!isSkipped((TextArrayOp) op)) {
				resultElements.add(new TextRunElement((TextArrayOp) op, state, context, sourceElements, resultElements, style));
			}		
		} else if(op instanceof TextLineOp) {
			// TextLineOp and TextStringOp are cast to TextShowOperator, so they must also be
			// instances of that type, or a ClassCastException is thrown.
			resultElements.add(new CharRunElement((TextShowOperator) op, state, context, sourceElements, resultElements, style));
		} else if(op instanceof TextStringOp) {
			resultElements.add(new CharRunElement((TextShowOperator) op, state, context, sourceElements, resultElements, style));
		}else if (op instanceof ShadingOp) {
			resultElements.add(new ContentItem((ShadingOp)op, state, context, sourceElements, resultElements, style));
		}
	}

	/**
	 * Group handles take the document from the host context, which must return a PdfDocument.
	 */
	protected void visitForm(FormObject op) {
		resultElements.add(new ElementGroup(op, state, context, sourceElements, resultElements, (PdfDocument) context.getResources(), style));
	}

	/**
	 * A text array that holds no string shows nothing to edit.
	 */
	private boolean isSkipped(TextArrayOp op) {
		PdfArray operands = op.getOperands();
		for (int i = 0; i < operands.size(); i++) {
			if (operands.get(i) instanceof PDFString) return false;
		}
		return true;
	}
	
}
