package com.solvalio.viewer.panes;

/**
 * The attachments pane.
 */
public interface AttachmentsPanel extends Pane {
}
