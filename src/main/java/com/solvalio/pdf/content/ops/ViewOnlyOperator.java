package com.solvalio.pdf.content.ops;

/**
 * An operator drawn only when a page is viewed, and skipped by passes that leave such marks out.
 */
public interface ViewOnlyOperator extends Operator
{
}
