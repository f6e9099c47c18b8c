package com.solvalio.pdf.content.ops;

/**
 * An operator that marks the page: a painted path, a shading, an image or a form.
 */
public interface DrawOp extends Operator
{
}
