package com.solvalio.viewer.layout;

/**
 * A layout manager of the viewer's own.
 */
public interface Layoutable {
}
