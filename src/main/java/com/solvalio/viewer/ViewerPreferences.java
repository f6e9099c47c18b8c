package com.solvalio.viewer;

/**
 * The page mode, page layout and zoom the viewer uses for documents that
 * name none, or for all documents when overridden.
 */
public class ViewerPreferences {
	/**
	 * Null until set. Values are stored as given and are not checked against the names listed.
	 */
	private String pageMode;

	/**
	 * When false, this page mode is used only for documents that name none.
	 */
	private boolean pageModeOverridden;

	private String pageLayout;

	/**
	 * The flag for the page layout; isLayoutOverridden reads it.
	 */
	private boolean layoutOverridden;

	private String zoom;

	/**
	 * The three flags are independent; each setter sets its value and its flag together.
	 */
	private boolean zoomOverridden;

	public String getPageMode() {
		return pageMode;
	}

	/**
	 * @param pageMode
	 *            UseNone, UseOutlines, UseThumbs, UseAttachments or FullScreen
	 * @param override
	 *            true to use it even when the document names a page mode
	 */
	public void setPageMode(String pageMode, boolean override) {
		this.pageMode = pageMode;
		this.pageModeOverridden = override;
	}

	public boolean isPageModeOverridden() {
		return pageModeOverridden;
	}

	public String getPageLayout() {
		return pageLayout;
	}

	/**
	 * @param pageLayout
	 *            OneColumn, SinglePage, TwoColumnLeft, TwoColumnRight,
	 *            TwoPageLeft or TwoPageRight
	 * @param override
	 *            true to use it even when the document names a page layout
	 */
	public void setPageLayout(String pageLayout, boolean override) {
		this.pageLayout = pageLayout;
		this.layoutOverridden = override;
	}

	public boolean isLayoutOverridden() {
		return layoutOverridden;
	}

	public String getZoom() {
		return zoom;
	}

	/**
	 * @param zoom
	 *            A percent, FitActual, FitH or Fit
	 * @param override
	 *            true to use it even when the document names an open zoom
	 */
	public void setZoom(String zoom, boolean override) {
		this.zoom = zoom;
		this.zoomOverridden = override;
	}

	public boolean isZoomOverridden() {
		return zoomOverridden;
	}
}
