package com.solvalio.pdf;

import java.util.Vector;

/**
 * A named layer (optional content) whose content is shown or hidden together. Listeners are told
 * when the visibility changes.
 */
public class Layer {
	private String name;
	private boolean visible;
	private Vector listeners = new Vector();

	public Layer(String name, boolean visible) {
		this.name = name;
		this.visible = visible;
	}

	public String getName() {
		return name;
	}

	public boolean isVisible() {
		return visible;
	}

	/**
	 * Shows or hides the layer; the listeners are told only when the state changes.
	 */
	public void setVisible(boolean visible) {
		if (this.visible == visible) {
			return;
		}
		this.visible = visible;
		// A copy, so a listener may remove itself while being told.
		Vector copy = (Vector) listeners.clone();
		for (int i = 0; i < copy.size(); i++) {
			((LayerListener) copy.get(i)).stateChanged(this, visible);
		}
	}

	/**
	 * Adds a listener once; adding it again has no effect.
	 */
	public void addLayerListener(LayerListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void removeLayerListener(LayerListener listener) {
		listeners.remove(listener);
	}

	public String toString() {
		return name;
	}
}
