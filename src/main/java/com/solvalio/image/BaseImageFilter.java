package com.solvalio.image;

/**
 * Base of the filters that turn a rendered image into another image.
 */
public abstract class BaseImageFilter {
}
