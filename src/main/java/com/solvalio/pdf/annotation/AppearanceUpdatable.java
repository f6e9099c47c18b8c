package com.solvalio.pdf.annotation;

/**
 * A widget that regenerates its appearance stream.
 */
public interface AppearanceUpdatable {
}
