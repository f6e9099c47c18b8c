package com.solvalio.pdf.outline;

import com.solvalio.page.PdfPage;

import java.awt.image.BufferedImage;

import javax.swing.DefaultListModel;

/**
 * The thumbnails of the page list: one Thumbnail per page, its image made
 * later.
 */
public class PageModel extends DefaultListModel {
	public void clearModel() {
		clear();
	}

	/**
	 * A page and its thumbnail image, null until rendered.
	 */
	public static class Thumbnail {
		private PdfPage page;

		/**
		 * Null until setImage. The renderer then draws a white page and makes the cell square.
		 */
		private BufferedImage image;

		public Thumbnail(PdfPage page) {
			this.page = page;
		}

		public PdfPage getPage() {
			return page;
		}

		public void setPage(PdfPage page) {
			this.page = page;
		}

		public BufferedImage getImage() {
			return image;
		}

		public void setImage(BufferedImage image) {
			this.image = image;
		}
	}
}
