package com.solvalio.core.font;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class FontMetricsHelperTest {
	@Test
	void boundsScaleWithTheSizeAndNeedNoRenderContext() {
		double w1 = FontMetricsHelper.BASE_FONT.getStringBounds("Sample", null).getWidth();
		double w72 = FontMetricsHelper.getFont(72).getStringBounds("Sample", null).getWidth();
		assertTrue(w1 > 0);
		assertEquals(72 * w1, w72, w72 * 0.05);
	}
}
