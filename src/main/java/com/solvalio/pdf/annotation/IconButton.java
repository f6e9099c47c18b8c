package com.solvalio.pdf.annotation;

/**
 * A push button that shows an icon.
 */
public interface IconButton {
}
