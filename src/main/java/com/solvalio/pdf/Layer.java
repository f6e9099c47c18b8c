package com.solvalio.pdf;

/**
 * A layer (optional content group) whose content can be shown or hidden.
 */
public interface Layer {
	String getName();

	boolean isVisible();

	void setVisible(boolean visible);

	/**
	 * The listener's stateChanged is its way to hear when this layer is shown or hidden.
	 */
	void addLayerListener(LayerListener listener);

	void removeLayerListener(LayerListener listener);
}
