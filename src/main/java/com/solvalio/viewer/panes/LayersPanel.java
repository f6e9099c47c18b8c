package com.solvalio.viewer.panes;

/**
 * The layers pane.
 */
public interface LayersPanel extends Pane {
}
