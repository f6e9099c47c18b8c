package com.solvalio.viewer.actions;

import java.util.Vector;

/**
 * Sets the visibility of layers (a SetOCGState action): a list of states,
 * each turning a group of layers on, off or toggling them.
 */
public class LayerAction implements AnnotationItem {
	/**
	 * Values for the state argument of addState.
	 */
	public static final int ON = 0;

	public static final int OFF = 1;

	public static final int TOGGLE = 2;

	private Vector states = new Vector();

	public Vector getStates() {
		return states;
	}

	/**
	 * Adds a state change for the given layers.
	 */
	public void addState(int state, Vector layers) {
		// States keep the order in which they were added. The order matters when groups share a
		// layer.
		states.add(new LayerState(state, layers));
	}

	/**
	 * One state change: ON, OFF or TOGGLE for a group of layers.
	 */
	public static class LayerState {
		private int state;

		private Vector layers;

		public LayerState(int state, Vector layers) {
			this.state = state;
			this.layers = layers;
		}

		public int getState() {
			return state;
		}

		public Vector getLayers() {
			return layers;
		}
	}
}
