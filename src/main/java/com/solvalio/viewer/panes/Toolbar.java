package com.solvalio.viewer.panes;

/**
 * The tool bar at the top of a pane.
 */
public interface Toolbar {
}
