package com.solvalio.pdf.annotation;

import java.awt.Color;
import java.awt.Font;
import java.util.Vector;

/**
 * <b>AnnotationStyle</b> groups the style properties that various annotations may have.
 */
public interface AnnotationStyle {

	/**
	 * The color displayed for this annotation.
	 */
	public Color getColor();
	public void setColor(Color color);
	
	/**
	 * The opacity of this annotation.
	 */
	public float getOpacity();
	public void setOpacity(float opacity);
	
	/**
	 * The line width of this annotation.
	 */
	public double getLineWidth();
	public void setLineWidth(double width);
	
	/**
	 * The border width of this annotation.
	 */
	public double getBorderWidth();
	public void setBorderWidth(double width);
	
	/**
	 * The color displayed as this annotation's interior.
	 */
	public Color getInternalColor();
	public void setInternalColor(Color color);
	
	/**
	 * The color displayed as this annotation's border.
	 */
	public Color getBorderColor();
	public void setBorderColor(Color color);
	
	/**
	 * Horizontal alignment of contents.
	 */
	public int getAlignHorizontal();
	public void setAlignHorizontal(int align);
	
	/**
	 * Vertical alignment of contents.
	 */
	public int getAlignVertical();
	public void setAlignVertical(int align);
	
	/**
	 * The color displayed for this annotation's text.
	 */
	public Color getTextColor();
	public void setTextColor(Color color);
	
	/**
	 * The style of the beginning of the line.
	 */
	public int getLineStart();
	public void setLineStart(int startStyle);
	
	/**
	 * The style of the end of the line.
	 */
	public int getLineEnd();
	public void setLineEnd(int endStyle);
	
	/**
	 * The text font used.
	 */
	public Font getFont();
	public void setFont(Font font);
	
	/**
	 * The points that define the shape of this piece.
	 */
	public Vector getPoints();
	
	/**
	 * Immutable key naming a style property.
	 */
	static class StyleKey {
		private String name;
		
		public StyleKey(String name) {
			this.name = name;
		}
		
		@Override
		public String toString() {
			return name;
		}
	}
	
	/**
	 * Interface fields are implicitly public, static and final, so these keys are constants even
	 * without the modifiers.
	 */
	static StyleKey COLOR_KEY = new StyleKey("COLOR"); //$NON-NLS-1$
	static StyleKey OPACITY_KEY = new StyleKey("OPACITY"); //$NON-NLS-1$
	static StyleKey LINE_WIDTH_KEY = new StyleKey("LINE_WIDTH"); //$NON-NLS-1$
	static StyleKey INTERNAL_COLOR_KEY = new StyleKey("INTERNAL_COLOR"); //$NON-NLS-1$
	static StyleKey LINE_START_KEY = new StyleKey("LINE_START"); //$NON-NLS-1$
	static StyleKey LINE_END_KEY = new StyleKey("LINE_END"); //$NON-NLS-1$
	static StyleKey BORDER_COLOR_KEY = new StyleKey("BORDER_COLOR"); //$NON-NLS-1$
	static StyleKey TEXT_COLOR_KEY = new StyleKey("TEXT_COLOR"); //$NON-NLS-1$
	static StyleKey ALIGN_HORIZONTAL_KEY = new StyleKey("ALIGN_HORIZONTAL"); //$NON-NLS-1$
	static StyleKey ALIGN_VERTICAL_KEY = new StyleKey("ALIGN_VERTICAL"); //$NON-NLS-1$
	static StyleKey FONT_KEY = new StyleKey("FONT"); //$NON-NLS-1$
}
