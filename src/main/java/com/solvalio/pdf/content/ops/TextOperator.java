package com.solvalio.pdf.content.ops;

/**
 * An operator that shows text.
 */
public interface TextOperator extends DrawOp
{
}
