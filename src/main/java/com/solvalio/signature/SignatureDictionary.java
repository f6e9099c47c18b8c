/*
 * Builds a PDF signature dictionary from a SigningInformation, writes it with fixed-size
 * placeholders, and later fills in the byte range and a detached signature in place; it also draws
 * the signature field's visible appearance. The constructor fills the dictionary entries and
 * caches the subject name parts of the signer certificate. writeTo must run first, because it
 * records where the /Contents and /ByteRange placeholders start in its stream. fillSignature runs
 * once the whole file exists: it turns those stream offsets into file positions, overwrites the
 * placeholders and signs every byte outside the hex contents. drawAppearance uses the cached names
 * for its text.
 */
package com.solvalio.signature;

import com.solvalio.document.BaseDocument;
import com.solvalio.document.FontHolder;
import com.solvalio.document.PdfPage;
import com.solvalio.image.FormXObject;
import com.solvalio.logging.Log;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.SignatureAppearance;
import com.solvalio.pdf.SigningInformation;
import com.solvalio.pdf.annotation.BorderStyle;
import com.solvalio.pdf.annotation.FormWidget;
import com.solvalio.pdf.encryption.StandardSecurityHandler;
import com.solvalio.pdf.forms.SignatureField;
import com.solvalio.pdf.objects.PDFContainer;
import com.solvalio.pdf.objects.PDFDictionary;
import com.solvalio.pdf.objects.PDFName;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfInteger;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.output.WriteContext;
import com.solvalio.pdf.source.PDFContent;
import com.solvalio.pdf.stream.CountingOutputStream;
import com.solvalio.pdf.stream.ErrorMessages;
import com.solvalio.pdf.stream.ObjectUtils;
import com.solvalio.pdf.stream.PdfConverter;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.text.AttributedString;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;

public class SignatureDictionary extends PDFDictionary implements WriteContext.Signer {
	/**
	 * Formats the time shown in the optional visible date line of the appearance; the k pattern
	 * gives hours 1 to 24.
	 */
	private static final DateFormat dateFormat = new SimpleDateFormat(
			"yyyy.MM.dd k:m:s z");

	private SigningInformation signingInfo;

	/**
	 * Position of the '<' that opens the /Contents hex string, counted from the start of the
	 * stream writeTo wrote to; fillSignature adds baseOffset to get a file position.
	 */
	private long contentsOffset = 0;

	/**
	 * Position just after the /ByteRange name, where the placeholder array starts, counted the
	 * same way as contentsOffset.
	 */
	private long byteRangeOffset = 0;

	// minimum number of bytes reserved for the signature contents
	private final int defaultContentsSize = 1248;

	// actual size, possibly bumped up if we need more
	private int contentsSize = defaultContentsSize;

	/**
	 * Extra signature bytes reserved beyond the estimate; writeTo adds them to contentsSize.
	 */
	private final int contentsPadding = 32 * 2;

	/**
	 * Subject CN of the signer certificate, used for /Name and for the visible name lines; stays
	 * null if the certificate has no CN or cannot be encoded.
	 */
	private String commonName;

	private String signerCommonName;

	/**
	 * These subject parts stay null when absent and are shown only through buildSignerText.
	 */
	private String orgUnit;

	private String orgName;

	private String localityName;

	private String stateName;

	private String countryName;

	private String emailAddress;

	public SignatureDictionary(SigningInformation signingInfo) {
		super();

		this.signingInfo = signingInfo;

		// optional custom properties
		Map propertyMap = signingInfo.getCustomProperties();
		// Custom properties go in first, so a custom key equal to one of the fixed keys below is
		// overwritten by the fixed value.
		if (propertyMap != null) {
			for (String key : (Set<String>) propertyMap.keySet()) {
				put(key, new PDFString((String) propertyMap.get(key)));
			}
		}

		put("Type", new PDFName("Sig"));
		put("Filter", new PDFName("Adobe.PPKLite"));
		put("SubFilter", new PDFName("adbe.pkcs7.detached"));

		// Must run before /Name is set, since it fills commonName.
		extractSubjectNames();

		// signer's common name.
		put("Name", new PDFString(commonName));

		// The signing time is taken at construction, so copy() gets a new time.
		put("M", PdfConverter.toPdfDate(new Date()));

		// add location, reason and contact info if specified.
		if (!ObjectUtils.isEmpty(signingInfo.getLocation()))
			put("Location", new PDFString(signingInfo.getLocation()));

		if (!ObjectUtils.isEmpty(signingInfo.getReason()))
			put("Reason", new PDFString(signingInfo.getReason()));

		if (!ObjectUtils.isEmpty(signingInfo.getContactInformation()))
			put("ContactInfo", new PDFString(signingInfo
					.getContactInformation()));

		// property list.
		put("Prop_AuthType", new PDFName("Password"));

		PDFDictionary fProp_Build = new PDFDictionary();
		fProp_Build.put("Name", new PDFName("Example.PPK"));
		fProp_Build.put("Date", new PDFString("July 10th, 2007"));
		fProp_Build.put("R", new PdfInteger(1));
		fProp_Build.put("OS", new PDFString(System.getProperty("os.name")));

		PDFDictionary propBuild = new PDFDictionary();
		propBuild.put("Filter", fProp_Build);
		put("Prop_Build", propBuild);

		// Certifying signatures must have the reference field
		if (this.signingInfo.isCertifyingSignature()) {
			// The /Reference entry carries a DocMDP transform whose /P is the permission level
			// from signingInfo.
			put("Reference", buildReference());
		}

	}

	private PdfArray buildReference() {
		PdfArray references = new PdfArray();

		PDFDictionary transformerDictionary = new PDFDictionary();
		transformerDictionary.put("Type", new PDFName("SigRef"));
		transformerDictionary.put("TransformMethod", new PDFName("DocMDP"));

		PDFDictionary transformParams = new PDFDictionary();
		transformParams.put("Type", new PDFName("TransformParams"));
		transformParams.put("P", new PdfInteger(signingInfo.getPermissions()));
		transformParams.put("V", new PDFName("1.2"));

		transformerDictionary.put("TransformParams", transformParams);

		references.add(transformerDictionary);
		return references;
	}

	/**
	 * Reads the subject name of the signer certificate, held in the variable named issuer, and
	 * keeps the first value found for each attribute type. On CertificateEncodingException the
	 * stack trace is printed and the fields not yet filled stay null.
	 */
	private void extractSubjectNames() {
		try {
			X509Certificate signerCert = (X509Certificate) signingInfo
					.getSignerCertificate();
			JcaX509CertificateHolder certHolder = new JcaX509CertificateHolder(
					signerCert);
			X500Name issuer = certHolder.getSubject();
			RDN[] namesCN = issuer.getRDNs(BCStyle.CN);
			if (namesCN != null && namesCN.length > 0) {
				commonName = findRdnValue(namesCN, BCStyle.CN);
				signerCommonName = commonName;
			}

			RDN[] namesOU = issuer.getRDNs(BCStyle.OU);
			if (namesOU != null && namesOU.length > 0) {
				orgUnit = findRdnValue(namesOU, BCStyle.OU);
			}

			RDN[] namesO = issuer.getRDNs(BCStyle.O);
			if (namesO != null && namesO.length > 0) {
				orgName = findRdnValue(namesO, BCStyle.O);
			}

			RDN[] namesL = issuer.getRDNs(BCStyle.L);
			if (namesL != null && namesL.length > 0) {
				localityName = findRdnValue(namesL, BCStyle.L);
			}

			RDN[] namesST = issuer.getRDNs(BCStyle.ST);
			if (namesST != null && namesST.length > 0) {
				stateName = findRdnValue(namesST, BCStyle.ST);
			}

			RDN[] namesC = issuer.getRDNs(BCStyle.C);
			if (namesC != null && namesC.length > 0) {
				countryName = findRdnValue(namesC, BCStyle.C);
			}

			RDN[] namesE = issuer.getRDNs(BCStyle.E);
			if (namesE != null && namesE.length > 0) {
				emailAddress = findRdnValue(namesE, BCStyle.E);
			}
		} catch (CertificateEncodingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Scans every RDN, including every type/value pair of a multi-valued RDN, and returns the
	 * first value whose type equals objectID, converted with IETFUtils; returns null when nothing
	 * matches.
	 */
	private String findRdnValue(RDN[] nameRDNs, ASN1ObjectIdentifier objectID) {
		for (int nameIndex = 0; nameIndex < nameRDNs.length; nameIndex++) {
			AttributeTypeAndValue[] nameTVs = nameRDNs[nameIndex]
					.getTypesAndValues();
			if (nameTVs != null) {
				for (int tvIndex = 0; tvIndex < nameTVs.length; tvIndex++) {

					ASN1ObjectIdentifier type = nameTVs[tvIndex].getType();
					if (objectID.equals(type)) {
						return IETFUtils.valueToString(nameTVs[tvIndex]
								.getValue());
					}
				}
			}
		}

		return null;
	}

	/**
	 * Its 30 characters fix the room fillSignature has for the real array, which it pads with
	 * spaces to the same width so no later byte moves.
	 */
	private static String byteRangePlaceholder = "[0 00000000 00000000 00000000]";

	/*
	 * Writes the dictionary with placeholders for the /Contents and
	 * /ByteRange values and remembers their offsets in the stream.
	 */
	public void writeTo(CountingOutputStream os,
			StandardSecurityHandler securityHandler, int objNum, int objGen)
			throws IOException, PDFException {
		os.writeString("<<\n");
		// Every entry except Contents and ByteRange is written here; those two are emitted only as
		// the placeholders after the loop, even if entries already holds them.
		for (Enumeration keys = entries.keys(); keys
				.hasMoreElements();) {
			String key = (String) keys.nextElement();
			if ("Contents".equalsIgnoreCase(key)
					|| "ByteRange".equalsIgnoreCase(key))
				continue;

			PdfObject value = (PdfObject) entries
					.get(key);
			PDFName.writeName(os, key);
			os.write(' ');
			value.writeTo(os, securityHandler, objNum, objGen);
			os.writeString("\n");
		}

		// add the hex-encoded contents placeholder.
		int defSize = Math.max(defaultContentsSize,
				SignatureCreator.getEstimatedSize(signingInfo));
		// Reserves the larger of the default and the estimated signature size, plus padding; for
		// example, an estimate of 2000 gives 2064 bytes, written as 4128 hex zeros.
		contentsSize = defSize + contentsPadding;

		// write a value with 2 characters since zero is encoded by
		// two characters in hexadecimal format.
		PDFName.writeName(os, "Contents");
		os.write(' '); // separator.

		// need to keep track of location inside PDFDocument.
		contentsOffset = os.getCount();
		os.write('<');
		// Each iteration writes two '0' characters, so the hex string holds contentsSize*2 digits
		// between '<' and '>'; fillSignature relies on this length.
		for (int i = 0; i < contentsSize; i++) {
			os.write(zeroByte);
		}
		os.write('>');
		os.write('\n');

		// write a place holder for the 'ByteRange' value (to be filled later)
		PDFName.writeName(os, "ByteRange");

		// No space is written after the name; the placeholder's '[' is a PDF delimiter.
		byteRangeOffset = os.getCount();
		os.writeString(byteRangePlaceholder);

		os.writeString("\n>>");
	}

	/**
	 * Description: Draw signature appearance.
	 */
	public PDFDictionary drawAppearance(BaseDocument document,
			SignatureField fieldAnnotInst, SignatureAppearance sigAppInst,
			PdfPage g2) throws PDFException {
		// Stays null unless the drawing target is a FormXObject, so a caller that passes its own
		// page gets null back.
		PDFDictionary nPropDict = null;

		/*
		 * Get the size of the field. If the field has no width or height,
		 * no appearance is created.
		 */
		int W = 0;
		int H = 0;
		Rectangle2D bounds = PdfConverter
				.toRectangle((PdfArray) fieldAnnotInst
						.getDictionary().get("Rect"));
		if (bounds != null) {
			W = (int) bounds.getBounds().width;
			H = (int) bounds.getBounds().height;
		}

		// A missing /Rect, or one with zero width or height, means no appearance is drawn.
		if (W == 0 || H == 0)
			return null;

		Rectangle2D.Double bbox = new Rectangle2D.Double(0, 0, W, H);

		// Without a target, the code draws into a form XObject the size of the field and returns
		// its dictionary.
		if (g2 == null) {
			g2 = new FormXObject(document, null, bbox, false);
		}

		/*
		 * Get the rotation form the /MK dictionary.
		 */
		PDFDictionary mkDict = (PDFDictionary) fieldAnnotInst
				.getDictionary().getResolved("MK");
		if (mkDict != null) {
			PdfInteger R = (PdfInteger) mkDict.get("R");
			if (R != null) {
				// For rotations that are not a multiple of 180 the field's width and height swap,
				// both in W/H, which choose the layout, and in bbox, which is used for drawing.
				if (R.getInt() % 180 != 0) {
					int k = W;
					W = H;
					H = k;
					//above will do nothing for graphics dimensions, so handle that directly
					double kd = bbox.width;
					bbox.width = bbox.height;
					bbox.height = kd;
				}
				g2.setRotation(R.getInt());
			}
		}

		// Only the first widget supplies colours and border settings, and it must be a BorderStyle
		// or the cast fails.
		BorderStyle fieldAppInd = (BorderStyle) fieldAnnotInst.getWidgets()
				.get(0);
		if (fieldAppInd.getBackgroundColor() != null) {
			g2.fillShape(bbox, fieldAppInd
					.getBackgroundColor(), 0, 0, null);
		}
		if (fieldAppInd.getBorderWidth() > 0) {
			// Beveled ('B') and inset ('I') borders are drawn as two L-shaped bands, each one
			// border width thick, inside the outer border line.
			if (fieldAppInd.getBorderStyle() == 'B' || fieldAppInd.getBorderStyle() == 'I') {
				boolean isBev = fieldAppInd.getBorderStyle() == 'B';

				// A bevel uses white and the darkened background, or light gray when there is no
				// background; an inset uses gray and light gray.
				Color lowerLeftColor = isBev ? Color.white : Color.gray;
				Color upperRightColor = (isBev && fieldAppInd
						.getBackgroundColor() != null) ? fieldAppInd.getBackgroundColor()
						.darker() : Color.gray.brighter();

				// Example with bbox 100x40 and border width 1: this path runs through (1,39),
				// (1,1), (99,1), (98,2), (2,2) and (2,38), covering the strips along x=1 and y=1.
				GeneralPath outsideLinePath = new GeneralPath();
				outsideLinePath.moveTo(
						(float) fieldAppInd.getBorderWidth(), (float) (bbox.height
								- fieldAppInd.getBorderWidth()));
				outsideLinePath.lineTo(
						(float) fieldAppInd.getBorderWidth(), (float) fieldAppInd.getBorderWidth());
				outsideLinePath.lineTo(
						(float) (bbox.width - fieldAppInd.getBorderWidth()), (float) fieldAppInd.getBorderWidth());
				outsideLinePath.lineTo(
						(float) (bbox.width - 2 * fieldAppInd.getBorderWidth()), (float) (2 * fieldAppInd.getBorderWidth()));
				outsideLinePath.lineTo((float) (2 * fieldAppInd.getBorderWidth()), (float) (2 * fieldAppInd.getBorderWidth()));
				outsideLinePath.lineTo(
						(float) (2 * fieldAppInd.getBorderWidth()), (float) (bbox.height - 2 * fieldAppInd.getBorderWidth()));
				outsideLinePath.closePath();

				// This is the mirror band along the other two edges; in the same example it runs
				// from (99,1) to (99,39) to (1,39) and back inward.
				GeneralPath insideLinePath = new GeneralPath();
				insideLinePath.moveTo(
						(float) (bbox.width - fieldAppInd.getBorderWidth()), (float) fieldAppInd.getBorderWidth());
				insideLinePath.lineTo(
						(float) (bbox.width - fieldAppInd.getBorderWidth()), (float) (bbox.height
								- fieldAppInd.getBorderWidth()));
				insideLinePath.lineTo(
						(float) fieldAppInd.getBorderWidth(), (float) (bbox.height - fieldAppInd.getBorderWidth()));
				insideLinePath.lineTo(
						(float) (2 * fieldAppInd.getBorderWidth()), (float) (bbox.height - 2 * fieldAppInd
								.getBorderWidth()));
				insideLinePath.lineTo(
						(float) (bbox.width - 2 * fieldAppInd.getBorderWidth()),
						(float) (bbox.height - 2 * fieldAppInd.getBorderWidth()));
				insideLinePath.lineTo(
						(float) (bbox.width - 2 * fieldAppInd.getBorderWidth()),
						(float) (2 * fieldAppInd.getBorderWidth()));
				insideLinePath.closePath();

				g2.fillShape(outsideLinePath, lowerLeftColor, 0, 0, null);
				g2.fillShape(insideLinePath, upperRightColor, 0, 0, null);
			}

			// The outline is stroked only when a border colour is set, for every style including
			// 'B' and 'I'.
			if (fieldAppInd.getBorderColor() != null) {
				/*
				 * Draw the border. Border will be rendered base on it's style.
				 */
				double lineThickness = fieldAppInd
						.getBorderWidth();

				float[] dash = null;
				if (fieldAppInd.getBorderStyle() == 'D'
						&& fieldAppInd.getBorderDash() == null)
					dash = new float[] { 3f };

				GeneralPath borderPath;
				// Underline style strokes a single line across the full width at y = thickness/2.
				if (fieldAppInd.getBorderStyle() == 'U') {
					borderPath = new GeneralPath(new Line2D.Double(0,
							lineThickness / 2, bbox.width, lineThickness / 2));

				} else {
					// The rectangle is inset by half the line width so the stroke stays inside
					// bbox; width 2 on a 100x40 field gives (1,1,98,38).
					borderPath = new GeneralPath(new Rectangle2D.Double(
						lineThickness / 2, lineThickness / 2, bbox.width
								- fieldAppInd.getBorderWidth(), bbox.height
								- fieldAppInd.getBorderWidth()));
				}

				g2.strokeShape(borderPath, fieldAppInd
						.getBorderColor(), 0, 0, null);
			}
		}

		Rectangle imageRect = null;

		Rectangle lTextRect;
		Rectangle rTextRect;
		// Wide fields split into left and right halves, others into two stacked halves; for
		// example, 200x60 gives (0,0,100,60) and (100,0,100,60).
		if (W > H) {
			lTextRect = new Rectangle((int) bbox.width / 2,
					(int) bbox.height);
			rTextRect = new Rectangle((int) bbox.width / 2, 0,
					(int) bbox.width / 2, (int) bbox.height);
		} else {
			lTextRect = new Rectangle((int) bbox.width,
					(int) bbox.height / 2);
			rTextRect = new Rectangle(0, (int) bbox.height / 2,
					(int) bbox.width, (int) bbox.height / 2);
		}

		// The image fills the whole field unless its position selects one half: 2 or 10 selects
		// the first, 4 or 11 the second.
		imageRect = new Rectangle(0, 0, W, H);
		if (sigAppInst.getImagePosition() == 2
				|| sigAppInst.getImagePosition() == 10) {
			imageRect = lTextRect;
		} else if (sigAppInst.getImagePosition() == 4
				|| sigAppInst.getImagePosition() == 11) {
			imageRect = rTextRect;
		}

		try {

			BufferedImage image = sigAppInst.getImage();

			if (image != null)

				drawImage(g2, image, imageRect,
						sigAppInst.getImageTransparency());
		} catch (IOException e) {
			throw new PDFException(
					"Error reading the SignatureAppearance image from the file.",
					e);
		}

		String[] textLeft = { sigAppInst.getTextLeft() };

		// An empty left text falls back to the certificate CN when the name is visible; null means
		// nothing is drawn in that half.
		if (ObjectUtils.isEmpty(textLeft[0])) {
			if (sigAppInst.isVisibleName())
				textLeft[0] = commonName;
			else
				textLeft = null;
		}

		String[] textRight = { sigAppInst.getTextRight() };

		// If the replacement text is empty then populate text with the visible
		// components of the digital signature
		if (ObjectUtils.isEmpty(textRight[0])) {
			ArrayList<String> t = new ArrayList<String>();

			if (sigAppInst.isVisibleDigitallySigned())
				t
						.add(ErrorMessages.Messages.getString("DigitallySignedBy")
								+ " " + commonName);

			String text = buildSignerText(sigAppInst);
			if (!ObjectUtils.isEmpty(text))
				t.add(text);

			if (sigAppInst.isVisibleDate())
				t
						.add(ErrorMessages.Messages.getString("Date")
								+ ": "
								+ dateFormat.format(new Date(System
										.currentTimeMillis())));

			// With no visible parts textRight becomes null, so the second half stays empty.
			if (t.size() > 0) {
				textRight = new String[t.size()];
				for (int i = 0; i < t.size(); i++) {
					textRight[i] = (String) t.get(i);
				}
			} else
				textRight = null;
		}

		// Orientation 4 or 11 swaps the two texts, so each lands in the other half and starts at
		// the other half's font size.
		int textOrientation = sigAppInst.getTextOrientation();
		if (textOrientation == 4
				|| textOrientation == 11) {
			String[] tmp = textRight;
			textRight = textLeft;
			textLeft = tmp;
		}
		
		// 20 and 8 are only starting sizes; drawText grows or shrinks the font to fit its
		// rectangle.
		if (textLeft != null) {
			drawText(textLeft, g2, lTextRect, 20.0f,
					0, fieldAnnotInst);
		}

		if (textRight != null)
			drawText(textRight, g2, rTextRect, 8.0f, 0,
					fieldAnnotInst);

		if (g2 instanceof FormXObject) {
			nPropDict = (((FormXObject) g2))
					.getDictionary();
		}

		return nPropDict;
	}

	/**
	 * Draws the image centred, at the largest size that keeps its aspect ratio inside rect. It is
	 * first drawn onto a premultiplied ARGB copy with SRC_OVER alpha transp, which scales its
	 * opacity; transp must lie within 0 to 1, or AlphaComposite.getInstance throws.
	 */
	private void drawImage(PdfPage g2, BufferedImage image, Rectangle rect,
			float transp) throws PDFException {

		BufferedImage alphaImage = new BufferedImage(image.getWidth(), image
				.getHeight(), BufferedImage.TYPE_INT_ARGB_PRE);
		Graphics2D g2d = alphaImage.createGraphics();
		g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
				transp));
		g2d.drawImage(image, 0, 0, null, null);
		
		int w, h;

		// Example: a 200x100 image in a 100x100 rect has ratio 2 > 1, so w=100 and h=50, drawn 25
		// units below rect.y.
		if ((float) image.getWidth() / (float) image.getHeight() > (float) rect.width
						/ (float) rect.height) {
			w = rect.width;
			h = (int) (image.getHeight() * rect.width * 1.0 / image
					.getWidth());
		} else {
			h = rect.height;
			w = (int) (image.getWidth() * rect.height * 1.0 / image
					.getHeight());
		}

		g2.drawImageSized(alphaImage, rect.x + (rect.width - w) / 2, rect.y
				+ (rect.height - h) / 2, w, h, null, null, null);

	}

	/**
	 * Joins each visible, non-empty subject part as 'key= value' (CN as 'cn=value') with ', ' and
	 * drops the final separator; for example, only ou and c give 'ou= X, c= Y'. Returns an empty
	 * string when nothing is shown.
	 */
	private String buildSignerText(SignatureAppearance sigAppInst) {
		StringBuffer s = new StringBuffer();

		if (sigAppInst.isVisibleCommonName()
				&& !ObjectUtils.isEmpty(signerCommonName))
			s.append("cn=" + signerCommonName + ", ");

		if (sigAppInst.isVisibleOrgUnit() && !ObjectUtils.isEmpty(orgUnit))
			s
					.append("ou" + "= " + orgUnit
							+ ", ");

		if (sigAppInst.isVisibleOrgName() && !ObjectUtils.isEmpty(orgName))
			s.append("o" + "= " + orgName + ", ");

		if (sigAppInst.isVisibleLocal() && !ObjectUtils.isEmpty(localityName))
			s
					.append("l" + "= " + localityName
							+ ", ");

		if (sigAppInst.isVisibleState() && !ObjectUtils.isEmpty(stateName))
			s.append("st" + "= " + stateName + ", ");

		if (sigAppInst.isVisibleCountry() && !ObjectUtils.isEmpty(countryName))
			s.append("c" + "= " + countryName + ", ");

		if (sigAppInst.isVisibleEmail() && !ObjectUtils.isEmpty(emailAddress))
			s
					.append("email" + "= " + emailAddress
							+ ", ");

		if (s.length() > 2)
			s.delete(s.length() - 2, s.length());

		return s.toString();
	}

	/**
	 * Picks one font size for all lines and draws them wrapped and vertically centred in rect. The
	 * size rises by 1pt while the wrapped text fits and has never failed to fit; after the first
	 * failure it falls by 1pt until the text fits or the size reaches 0, so growth settles one
	 * step below the first size that overflowed. Line height and ascent come from text[0] and
	 * apply to every line.
	 */
	private void drawText(String[] text, PdfPage g2, Rectangle rect,
			float fontSize, int just, SignatureField fieldAnnotInst) throws PDFException {
		FontRenderContext frc = new FontRenderContext(null, true, true);
		String line;
		Color c;
		float maxHeight, totalH = 0, baseLine, fontHeight;
		int pos, delta = 0, linesToDraw = 0;
		boolean fontShrunk = false;

		Font f = FontHolder.defaultFont.deriveFont(fontSize);
		c = ((FormWidget) fieldAnnotInst
				.getWidgets().get(0)).getTextColor();

		Vector tLDArray = new Vector(5);
		layoutLines(tLDArray, text, frc, f);

		while (true) {
			maxHeight = f.getLineMetrics(
					text[0], frc).getHeight();
			baseLine = f.getLineMetrics(text[0],
					frc).getAscent();

			// delta, half the width of '1', is both the left margin and the inset taken from each
			// side of the wrap width.
			delta = f.getStringBounds("1", frc)
					.getBounds().width / 2;

			totalH = 0;
			linesToDraw = 0;
			for (int i = 0; i < tLDArray.size(); i++) {
				LineBreakMeasurer tLD = (LineBreakMeasurer) tLDArray.get(i);
				pos = tLD.getPosition();
				while (pos < text[i].length()) {
					// Any exception from nextOffset counts as not fitting and also stops any later
					// growth.
					try {
						pos = tLD.nextOffset((rect.width - delta * 2));
					} catch (Exception e) {
						totalH = (rect.height + 1);
						fontShrunk = true;
						break;
					}
					fontHeight = maxHeight;
					totalH += fontHeight;
					tLD.setPosition(pos);

					// count the wrapped lines of the "Digitally signed by" text
					if (i == 0
							&& text[0].indexOf(ErrorMessages.Messages
									.getString("DigitallySignedBy")) >= 0 && pos > ErrorMessages.Messages
							.getString("DigitallySignedBy").length()) {
						// Counts wrapped lines of text[0] that end past the length of the
						// 'Digitally signed by' label; more than one triggers the split below.
						linesToDraw += 1;
					}

				}
			}

			if (totalH < rect.height) {
				// text fits: grow the font until it no longer does
				if (!fontShrunk) {
					// fontSize is updated together with f, so the recursive call and any later
					// shrinking start from the current size.
					f = f.deriveFont(fontSize += 1.0f);
					layoutLines(tLDArray, text, frc, f);
					continue;
				}
			} else {
				// text does not fit: shrink the font
				fontShrunk = true;
				fontSize -= 1.0f;
				// When the size would reach 0, the loop ends with the last font tried.
				if (fontSize > 0) {
					f = f.deriveFont(fontSize);
					layoutLines(tLDArray, text, frc, f);
					continue;
				}
			}
			break;
		}

		// test if the Digitally Signed by has more than one line
		// if so then add a new line
		if (linesToDraw > 1) {
			// When text[0] wraps over several lines, the label goes on its own line and the rest
			// of text[0], after the one separating character, becomes the next line; layout is
			// then redone at the current size.
			String[] newText = new String[text.length + 1];
			String digSigStr = text[0];
			newText[0] = ErrorMessages.Messages
					.getString("DigitallySignedBy");
			newText[1] = digSigStr.substring(newText[0].length() + 1);
			for (int i = 1; i < text.length; i++) {
				newText[i + 1] = text[i];
			}
			this.drawText(newText, g2, rect, fontSize, just, fieldAnnotInst);
			return;
		}

		// Rewinds the measurers, which the fitting pass left at the end of each string.
		for (int i = 0; i < tLDArray.size(); i++)
			((LineBreakMeasurer) tLDArray.get(i)).setPosition(0);

		// Centres vertically: for example, a rect height of 60 and a totalH of 40 move the first
		// baseline down by 10.
		baseLine += ((rect.height - totalH) / 2);

		for (int i = 0; i < tLDArray.size(); i++) {
			int b = 0;
			LineBreakMeasurer tLD = (LineBreakMeasurer) tLDArray.get(i);
			while (b < text[i].length()) {
				pos = tLD.nextOffset((rect.width - delta * 2));
				line = text[i].substring(b, pos);

				g2.drawText(line, f, c, rect.x
						+ delta, rect.y + baseLine, null);
				b = pos;
				baseLine += maxHeight;
				tLD.setPosition(b);
			}

		}
	}

	/**
	 * Rebuilds one LineBreakMeasurer per string with the given font; this is needed after every
	 * size change, because a measurer keeps the font it was built with.
	 */
	private void layoutLines(Vector tLDArray, String[] text,
			FontRenderContext frc, Font font) {
		tLDArray.clear();
		for (int i = 0; i < text.length; i++) {
			AttributedString as = new AttributedString(text[i]);
			as.addAttribute(TextAttribute.FONT, font);
			tLDArray.add(new LineBreakMeasurer(as.getIterator(), frc));
		}
	}

	/**
	 * Must run after writeTo and after the whole file is in pdfFile, since the last range runs to
	 * pdfFile.length(); baseOffset is the file position where writeTo's stream began. It writes
	 * the byte range, signs the content outside the hex string, then writes the signature as hex
	 * into the zero-filled space.
	 */
	public void fillSignature(long baseOffset, PDFContent pdfFile)
			throws PDFException {
		try{
			long h1offset = contentsOffset + baseOffset;
			// Example: contentsOffset 100, baseOffset 5000 and contentsSize 1312 give h1offset
			// 5100 and h2offset 5100+2624+2 = 7726; with a 10000-byte file the array is [0 5100
			// 7726 2274 ].
			long h2offset = h1offset + (contentsSize * 2) + 2; // one for '<'
			// and one for '>'
			long brOffset = byteRangeOffset + baseOffset;
			
			// fill in the 'ByteRange' value
			StringBuffer newByteRange = new StringBuffer("[");
			newByteRange.append(0); // first range starts at the beginning of the file
			newByteRange.append(' ');
	
			newByteRange.append(h1offset); // append start of '<'
			newByteRange.append(' ');
			
			newByteRange.append(h2offset); // append offset after '>'
			newByteRange.append(' ');
			
			newByteRange.append(pdfFile.length() - h2offset); // append length of
			// the rest of the file
			newByteRange.append(" ]");
	
			int pad = byteRangePlaceholder.length() - newByteRange.length();
		
			for (int i = 0; i < pad; i++)
				newByteRange.append(' ');
		
			// This is a same-length overwrite, so every offset computed above stays valid.
			pdfFile.setBytes(newByteRange.toString().getBytes(), brOffset);
		
			// generate the signature over the byte ranges
			ByteRangeContent img = new ByteRangeContent(pdfFile,
					h1offset, h2offset);
			
			// The content covers the file except h1offset to h2offset, which is '<' through '>';
			// the byte range is already written, so it is part of what is signed.
			byte[] binaryContents = SignatureCreator.createSignature(signingInfo, img);
			
			// contentsSize counts binary bytes, which matches the two hex digits reserved per
			// byte.
			if (binaryContents.length > contentsSize)
				throw new PDFException("Signature hash ("
						+ binaryContents.length + " bytes) will not fit in allotted space ("
						+ contentsSize + " bytes).");
			
			// hex-encode the signature
			byte[] hexContents = new byte[binaryContents.length * 2];
			for (int i = 0; i < binaryContents.length; i++) {
				// Example: 0x0a is below 16 and becomes '0','a', while 0xab becomes 'a','b'.
				int b1 = binaryContents[i] & 0xff;
				if (b1 < 16) {
					hexContents[i * 2] = zeroByte[0];
				} else {
					hexContents[i * 2] = hexDigits[b1 >>> 4];
					b1 = b1 & 0xf;
				}
				hexContents[i * 2 + 1] = hexDigits[b1];
			}
		
			// Writing starts right after '<'; a signature shorter than contentsSize leaves the
			// remaining zero digits in place.
			pdfFile.setBytes(hexContents, h1offset + 1); // for '<'
			
		} catch (IOException e) {
			Log.error(e);
			throw new PDFException(e.getMessage());
		}
	}
	
	/**
	 * Two ASCII zeros, the hex form of one zero byte; the first also serves as the leading digit
	 * for values below 16.
	 */
	private static final byte[] zeroByte = new byte[] { '0', '0' };

	private static final byte[] hexDigits = new byte[] { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

	/**
	 * Copies by rebuilding from the same signingInfo, so the entries are recreated, /M gets a new
	 * time and the offsets start at 0; entries put on the original after construction are not
	 * carried over.
	 */
	private SignatureDictionary(SignatureDictionary inst) {
		this(inst.signingInfo);
	}

	@Override
	public PDFContainer copy() {
		return new SignatureDictionary(this);
	}
	
	

}
