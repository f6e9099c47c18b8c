package com.solvalio.viewer.actions;

/**
 * An action a link, bookmark, form field or page runs in the viewer: go to a
 * view, open a file or URI, hide fields, reset or submit a form, change
 * layers, a named action or a script.
 */
public interface AnnotationItem {
}
