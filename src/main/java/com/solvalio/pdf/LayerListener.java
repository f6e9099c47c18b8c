package com.solvalio.pdf;

/**
 * Told when a layer is shown or hidden.
 */
public interface LayerListener {
	/**
	 * visible is true when the layer is shown and false when it is hidden.
	 */
	void stateChanged(Layer layer, boolean visible);
}
