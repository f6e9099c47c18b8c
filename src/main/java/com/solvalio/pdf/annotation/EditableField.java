package com.solvalio.pdf.annotation;

/**
 * A widget whose value is edited in the viewer.
 */
public interface EditableField {
}
