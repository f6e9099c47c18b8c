package com.solvalio.viewer.panes;

/**
 * The page thumbnails pane.
 */
public interface ThumbnailsPanel extends Pane {
}
