package com.solvalio.pathedit;

import com.solvalio.document.LayeredPage;
import com.solvalio.document.PdfDocument;
import com.solvalio.document.PdfPage;
import com.solvalio.pdf.loupe.PageView;
import com.solvalio.pdf.content.ops.DrawingOperator;
import com.solvalio.pdf.content.ops.FieldOperator;
import com.solvalio.pdf.content.ops.GroupOperator;
import com.solvalio.pdf.content.ops.NextLineTextShowOp;
import com.solvalio.pdf.content.ops.PathPaintOp;
import com.solvalio.pdf.content.ops.ShadingOp;
import com.solvalio.pdf.content.ops.TextLineOp;
import com.solvalio.pdf.content.ops.TextRunOperator;
import com.solvalio.pdf.content.ops.TextShowOperator;
import com.solvalio.pdf.n.d.state.ContentParser;
import com.solvalio.pdf.n.d.state.GraphicsContext;

import java.util.Vector;

/**
 * An object used to classify the content stream into manipulatable objects.
 */
public class PathElementBuilder extends ContentParser {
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
	
	public PathElementBuilder(GraphicsContext gs, AnnotationHost context,
			PageContext style) {
		super(gs);
		this.context = context;
		this.style = style;
	}

	public PathElementBuilder(PageView page, PageContext style) {
		super(page.getGraphicsContext());
		this.context = (AnnotationHost) page;
		this.style = style;
	}

	/**
	 * Entry point for analyzing the content stream.
	 * @param genericManipulatables
	 * @return a collection of path elements.
	 */
	public Vector collectElements(Vector genericManipulatables) {
		// Both vectors are replaced on every call, so results from an earlier call are not
		// accumulated; parse calls dispatchElement, which fills resultElements.
		sourceElements = genericManipulatables;
		resultElements = new Vector();
		
		parse(sourceElements);
		return resultElements;
	}
	
	/**
	 * Callback from parser superclass for recognized manipulatable objects.
	 * @param op the drawing operator that was found
	 * @pre resultElements must be initialized, typically in collectElements
	 */
	protected void dispatchElement(DrawingOperator op) {
		// Each recognized drawing operator becomes one element, and every element receives the
		// shared source and result vectors. Any operator type not listed here produces no element.
		if (op instanceof PathPaintOp) {
			resultElements.add(new MarkupGroup((PathPaintOp)op, cropBox, context, sourceElements, resultElements, style));
		} else if (op instanceof FieldOperator) {
			resultElements.add(new FieldGroup((FieldOperator)op, cropBox, context, sourceElements, resultElements, style));
		} else if (op instanceof TextShowOperator) {
			resultElements.add(new CharRunElement((TextShowOperator) op, cropBox, context, sourceElements, resultElements, style));
		} else if (op instanceof TextRunOperator) {
			// Text runs for which isSkipped returns true produce no element.
			if (!isSkipped((TextRunOperator) op)) {
				resultElements.add(new TextRunElement((TextRunOperator) op, cropBox, context, sourceElements, resultElements, style));
			}		
		} else if(op instanceof TextLineOp) {
			// TextLineOp and NextLineTextShowOp are cast to TextShowOperator, so they must also be
			// instances of that type, or a ClassCastException is thrown.
			resultElements.add(new CharRunElement((TextShowOperator) op, cropBox, context, sourceElements, resultElements, style));
		} else if(op instanceof NextLineTextShowOp) {
			resultElements.add(new CharRunElement((TextShowOperator) op, cropBox, context, sourceElements, resultElements, style));
		}else if (op instanceof ShadingOp) {
			resultElements.add(new ShadingElement((ShadingOp)op, cropBox, context, sourceElements, resultElements, style));
		}
	}

	/**
	 * Group handles take the document from the host context, which must return a PdfDocument.
	 */
	protected void addHandleElement(GroupOperator op) {
		resultElements.add(new ElementGroup(op, cropBox, context, sourceElements, resultElements, (PdfDocument) context.getDocument(), style));
	}
	
}
