package com.solvalio.viewer.panes;

/**
 * The bookmarks pane.
 */
public interface BookmarksPanel extends Pane {
}
