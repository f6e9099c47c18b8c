package com.solvalio.pathedit;

import com.solvalio.pdf.content.ops.ClipRectOperator;
import com.solvalio.pdf.content.ops.Operator;
import com.solvalio.pdf.content.ops.RestoreStateOp;
import com.solvalio.pdf.content.ops.SaveStateOperator;
import com.solvalio.pdf.content.ops.TextBeginOp;
import com.solvalio.pdf.content.ops.TextEndOp;
import com.solvalio.pdf.content.ops.state.ClipHandle;
import com.solvalio.logging.Log;

import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.NoninvertibleTransformException;
import java.util.Vector;

/**
 * A collection of static utility operations relating to clip paths.
 * 
 */
public class ClipPathFixer {
	
	/**
	 * Removes all clip paths and creates resizable handle annotations for the clip
	 * paths of the interior path elements (which have been passed in).
	 * @param operators
	 * @param pathElements
	 */
	public static void adjustClipPaths(Vector operators, Vector pathElements) {
		try {
			// Remove all old clip paths
			for (int i = 0; i < operators.size(); i++) {
				Operator op = (Operator)operators.get(i);
				if (op instanceof ClipRectOperator) {
					operators.remove(i);
					i--;
				}
			}
			for (int i = 0; i < pathElements.size(); i++) {
				PathElement pathElement = (PathElement) pathElements.get(i);

				// A clip is kept only when the element's transformed bounds reach outside its
				// shape; otherwise the handle is cleared and the shape reset to its unclipped
				// form.
				if (!pathElement.getState().clip.contains(pathElement.getLocalBounds())) {

					AffineTransform invertedTransform = pathElement.getState().ctm.createInverse();
					GeneralPath clipHandleShape = new GeneralPath(pathElement.getState().clip);
					// The shape is in page space; the inverse transform brings it back into the
					// element's own space, where the clip operator is applied.
					clipHandleShape.transform(invertedTransform);
					
					int z = operators.indexOf(pathElement.getContent());
					int end = z;
					// No q, path or W may stand between BT and ET: text is clipped round its text object.
					if (pathElement instanceof ContentElement) {
						int bt = z, et = z;
						while (bt > 0 && !(operators.get(bt) instanceof TextBeginOp)) bt--;
						while (et < operators.size() - 1 && !(operators.get(et) instanceof TextEndOp)) et++;
						if (operators.get(bt) instanceof TextBeginOp && operators.get(et) instanceof TextEndOp) {
							z = bt;
							end = et;
						}
					}
					ClipRectOperator clipOp = new ClipRectOperator(clipHandleShape);
					// Q goes after the content op (or ET) first; then the clip op and q are
					// inserted at z, giving q, clip, content, Q. Reversing this order would shift
					// z.
					operators.insertElementAt(new RestoreStateOp(), end + 1);
					operators.insertElementAt(clipOp, z);
					operators.insertElementAt(new SaveStateOperator(), z);
					pathElement.getState().clipTarget = new ClipHandle(clipOp, pathElement.getState().ctm);
					
				} else {
					pathElement.getState().clipTarget = null;
					pathElement.getState().clip = pathElement.parent.getClipShape();
				}
			}
		} catch (NoninvertibleTransformException x) {
			Log.error(x);
		}
	}
	
}
