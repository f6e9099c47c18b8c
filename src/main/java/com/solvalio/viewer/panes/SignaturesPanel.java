package com.solvalio.viewer.panes;

/**
 * The signatures pane.
 */
public interface SignaturesPanel extends Pane {
}
