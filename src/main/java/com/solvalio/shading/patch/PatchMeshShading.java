/*
 * Unpacks a PDF patch mesh shading stream into a list of CoonsPatch objects. Shading type 7 makes
 * tensor patches with all sixteen points read; other types read twelve, and type 6 derives the
 * four inner points. readPatches applies the Decode ranges to each flag's points and corner
 * colors, reuses a previous edge when the flag asks, and links patches through parent in read
 * order.
 */
package com.solvalio.shading.patch;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.stream.ObjectUtils;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.objects.PDFDictionary;
import com.solvalio.pdf.graphics.resources.FontCache;
import com.solvalio.pdf.paint.ShadingSource;
import com.solvalio.render.colorspace.ColorSpace2;
import com.solvalio.render.function.ShadingFunction;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Vector;

public abstract class PatchMeshShading extends Shading implements ShadingSource {
	protected ColorSpace2 colorSpace;
	private int bitsPerComponent;
	private int bitsPerCoordinate;
	private int bitsPerFlag;
	/**
	 * Index 0 is x, 1 is y, and each later index is one color component.
	 */
	private double[] decodeMin;
	private double[] decodeMax;

	protected ShadingFunction function;
	protected Vector patches;
	protected AffineTransform transform;

	public PatchMeshShading(PDFDictionary dict, FontCache fontCache, ColorSpace2 cs, int shadingType, AffineTransform xform) throws PDFException {
		this.colorSpace = cs;
		this.transform = xform;
		this.bitsPerCoordinate = ObjectUtils.getInt(dict.get("BitsPerCoordinate"));
		this.bitsPerComponent = ObjectUtils.getInt(dict.get("BitsPerComponent"));
		this.bitsPerFlag = ObjectUtils.getInt(dict.get("BitsPerFlag"));
		// Widths of 1 to 32 keep 1L << bits within a long and the scaling divisor above zero.
		if (!isValidBitWidth(bitsPerCoordinate) || !isValidBitWidth(bitsPerComponent) || !isValidBitWidth(bitsPerFlag)) {
			throw new PDFException("Invalid shading dictionary.");
		}

		PdfArray dec = (PdfArray) dict.get("Decode");
		if (dec == null || dec.size() < 4) {
			throw new PDFException("Invalid shading dictionary.");
		}
		// Ten entries give five pairs, three of them for color.
		decodeMin = new double[dec.size() / 2];
		decodeMax = new double[dec.size() / 2];
		for (int i = 0; i < decodeMin.length; ++i) {
			decodeMin[i] = ObjectUtils.getDouble(dec.getResolved(i * 2));
			decodeMax[i] = ObjectUtils.getDouble(dec.getResolved(i * 2 + 1));
		}

		PdfObject fp = dict.get("Function");
		if (fp != null) {
			function = fontCache.resolveGlyphs(fp);
		}

		if (!(dict instanceof PdfStream)) {
			throw new PDFException("Invalid shading dictionary.");
		}

		patches = readPatches((PdfStream) dict, shadingType);
	}

	private static boolean isValidBitWidth(int bits) {
		return bits >= 1 && bits <= 32;
	}

	private Vector readPatches(PdfStream patchStream, int shadingType) throws PDFException {
		BitReader bs = new BitReader(patchStream.getDecodedBytes());

		int n = (shadingType == 7) ? 16 : 12;
		// With 8 bits, a raw 51 scales to 51 / 255 = 0.2, giving x = decodeMin[0] + 0.2 *
		// (decodeMax[0] - decodeMin[0]).
		long maxCoord = (1L << bitsPerCoordinate) - 1L;
		long maxComponent = (1L << bitsPerComponent) - 1L;

		CoonsPatch prev = null;
		Vector patches = new Vector();
		for (;;) {
			CoonsPatch t = new CoonsPatch(shadingType == 7);

			int f = (int) bs.readBits(bitsPerFlag);

			// A negative flag read ends the stream and returns the patches so far.
			if (f < 0) {
				return patches;
			}

			// The first patch has no neighbour, so its flag is forced to 0.
			if (patches.size() == 0) {
				f = 0;
			} else {
				prev = (CoonsPatch) patches.get(patches.size() - 1);
			}

			f = f & 3;
			switch (f) {
			// Flags 1 to 3 reuse the previous patch's edge 3-6, 6-9 or 9-0 as edge 0-3, with its
			// two corner colors, sharing the same objects.
			case 1:
				t.controlPoints[0] = prev.controlPoints[3];
				t.controlPoints[1] = prev.controlPoints[4];
				t.controlPoints[2] = prev.controlPoints[5];
				t.controlPoints[3] = prev.controlPoints[6];
				t.colors[0] = prev.colors[1];
				t.colors[1] = prev.colors[2];

				break;

			case 2:
				t.controlPoints[0] = prev.controlPoints[6];
				t.controlPoints[1] = prev.controlPoints[7];
				t.controlPoints[2] = prev.controlPoints[8];
				t.controlPoints[3] = prev.controlPoints[9];
				t.colors[0] = prev.colors[2];
				t.colors[1] = prev.colors[3];

				break;

			case 3:
				t.controlPoints[0] = prev.controlPoints[9];
				t.controlPoints[1] = prev.controlPoints[10];
				t.controlPoints[2] = prev.controlPoints[11];
				t.controlPoints[3] = prev.controlPoints[0];
				t.colors[0] = prev.colors[3];
				t.colors[1] = prev.colors[0];

				break;
			}

			// read control points
			int pp = (f == 0) ? 0 : 4;
			// With a shared edge, reading starts at index 4.
			for (int i = pp; i < n; ++i) {
				double cx = (double) bs.readBits(bitsPerCoordinate) / maxCoord;
				double x = decodeMin[0] + (decodeMax[0] - decodeMin[0]) * cx;
				double cy = (double) bs.readBits(bitsPerCoordinate) / maxCoord;
				double y = decodeMin[1] + (decodeMax[1] - decodeMin[1]) * cy;

				t.controlPoints[i] = new Point2D.Double(x, y);
			}

			// compute inner control points
			if (shadingType == 6) {
				t.computeInnerPoints();
			}

			// read colors
			int cp = (f == 0) ? 0 : 2;
			for (int i = cp; i < 4; ++i) {
				float pointColors[] = new float[decodeMax.length - 2];

				for (int c = 0; c < pointColors.length; ++c) {
					double component = (double) bs.readBits(bitsPerComponent) / maxComponent;
					pointColors[c] = (float) (decodeMin[2 + c] + (decodeMax[2 + c] - decodeMin[2 + c]) * component);
				}

				t.colors[i] = pointColors;
			}

			patches.add(t);

			// From the second patch on, prev is the patch before, which is linked to this one.
			if (prev != null) {
				// Each patch's parent becomes the patch read after it.
				prev.parent = t;
				prev = t;
			}
		}
	}

	protected Rectangle2D getBoundingBox() {
		if (patches == null || patches.size() == 0) {
			return new Rectangle2D.Double(0, 0, 0, 0);
		}

		// An empty list gives an empty box at the origin; otherwise all sixteen points of every
		// patch count.
		CoonsPatch faceTriangle = (CoonsPatch) patches.get(0);
		double xMin = faceTriangle.controlPoints[0].getX();
		double yMin = faceTriangle.controlPoints[0].getY();
		double xMax = xMin;
		double yMax = yMin;

		for (int i = 0; i < patches.size(); ++i) {
			faceTriangle = (CoonsPatch) patches.get(i);
			for (int j = 0; j < 16; ++j) {
				xMin = Math.min(xMin, faceTriangle.controlPoints[j].getX());
				yMin = Math.min(yMin, faceTriangle.controlPoints[j].getY());
				xMax = Math.max(xMax, faceTriangle.controlPoints[j].getX());
				yMax = Math.max(yMax, faceTriangle.controlPoints[j].getY());
			}
		}

		return new Rectangle2D.Double(xMin, yMin, xMax - xMin, yMax - yMin);
	}

	public ColorSpace2 getColorSpace() {
		return colorSpace;
	}

}
