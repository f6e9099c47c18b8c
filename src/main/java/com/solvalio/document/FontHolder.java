package com.solvalio.document;

public abstract class FontHolder extends java.awt.Graphics2D {
}
