package com.solvalio.pdf;

/**
 * Told when a layer is switched on or off.
 */
public interface LayerListener {
	/**
	 * @param layer the layer that changed
	 * @param visible its new visibility
	 */
	public void stateChanged(Layer layer, boolean visible);
}
