package com.solvalio.pdf.annotation;

/**
 * The kinds of property a form widget lists among its style keys (getEmptyList): its first to
 * fourth property.
 */
public class PropertyType {
	/**
	 * The key strings are fixed identifiers, not display text; NON-NLS keeps them out of
	 * translation.
	 */
	public static final AnnotationStyle.StyleKey PRIMARY = new AnnotationStyle.StyleKey("PRIMARY"); //$NON-NLS-1$

	public static final AnnotationStyle.StyleKey SECONDARY = new AnnotationStyle.StyleKey("SECONDARY"); //$NON-NLS-1$

	public static final AnnotationStyle.StyleKey TERTIARY = new AnnotationStyle.StyleKey("TERTIARY"); //$NON-NLS-1$

	public static final AnnotationStyle.StyleKey QUATERNARY = new AnnotationStyle.StyleKey("QUATERNARY"); //$NON-NLS-1$
}
