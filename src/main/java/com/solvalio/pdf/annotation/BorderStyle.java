/*
 * Builds and paints the on-page appearance of a signature form field. updateAppearance turns the
 * widget's background colour, border width, border style and border colour into a list of
 * content-stream operators sized to the rotated bounds. It writes that list into the field
 * dictionary's normal appearance stream, then pushes the same operators into the cached in-memory
 * appearance or loads one when none is cached. paint draws that cached appearance clipped to the
 * widget's bounds. Fields with a fixed appearance are left untouched.
 */
package com.solvalio.pdf.annotation;

import com.solvalio.page.FormXObject;
import com.solvalio.page.NamedDestinations;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annot.Renderable;
import com.solvalio.pdf.annot.ui.SignHereWidget;
import com.solvalio.pdf.annot.ui.StateHolder;
import com.solvalio.pdf.content.ops.ColorSetRgbOp;
import com.solvalio.pdf.content.ops.DashOperator;
import com.solvalio.pdf.content.ops.LineWidthOp;
import com.solvalio.pdf.content.ops.Operator;
import com.solvalio.pdf.content.ops.PathPaintOp;
import com.solvalio.pdf.forms.SignatureField;
import com.solvalio.pdf.forms.FormField;
import com.solvalio.pdf.graphics.resources.FontCache;
import com.solvalio.pdf.graphics.resources.FontContext;
import com.solvalio.pdf.objects.ContentStream;
import com.solvalio.pdf.objects.PDFDictionary;
import com.solvalio.pdf.objects.PDFName;
import com.solvalio.pdf.objects.PDFNull;
import com.solvalio.pdf.objects.PDFNumber;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.stream.AffineTransformPair;
import com.solvalio.pdf.stream.ErrorMessages.Messages;
import com.solvalio.pdf.stream.ObjectUtils;
import com.solvalio.pdf.stream.PdfConverter;
import com.solvalio.viewer.actions.AnnotationModel;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Vector;

import javax.swing.JComponent;

public class BorderStyle extends FormWidget implements Renderable{
    /**
     * Field dictionary captured at construction; resize writes the Rect entry here and
     * writeAppearanceStream adds or updates the AP entry here.
     */
    private PDFDictionary fieldDictionary;
    
    public static final String SUBTYPE = "Sig";
    
    
    public BorderStyle (double pageHeight, FormField field, FontCache fontCache) {
        super (pageHeight, field, fontCache);
        fieldDictionary = field.getDictionary();
    }
    
    public JComponent createComponent(Point2D location, AnnotationModel model) {
        // The interactive component shown for this field in the viewer is a SignHereWidget bound
        // to this annotation and the given model.
        return new SignHereWidget(this, location, model);
    }

    public void prepare() {
        // Clearing the cached appearance first makes applyAppearance take its loading branch
        // instead of editing an existing XObject in place.
        appearance = null;
        updateAppearance();
    }

    public void paint(Graphics g) {
        Shape prevClip = g.getClip();
        // The clip is rounded up so fractional bounds are not cut short, e.g. a width of 10.2
        // clips at 11 pixels.
        g.clipRect(0, 0, (int) Math.ceil (bounds.width), (int) Math.ceil (bounds.height));
        if (getAppearance() != null){
            super.paint(g);
        }
        // The caller's clip is restored so later painting on the same Graphics is not limited to
        // this widget.
        g.setClip(prevClip);        
    }
    
    /**
     * No layout step is done here; the operators for this field are produced by updateAppearance.
     */
    protected void layoutContent(PDFDictionary pdfDictionary, FontContext fc, NamedDestinations namedDestinations,
    		double scale) throws PDFException {
    }

    public void resize(double scale) {
        // An empty rectangle is written back to the field dictionary
        if (bounds != null && bounds.getX() == 0 && bounds.getY() == 0 && bounds.getWidth() == 0 && bounds.getHeight() == 0) {
        	fieldDictionary.put("Rect", PdfConverter.rectangleToPdfArray(bounds) );
        }
    }

    @Override
    public void updateAppearance() {
        // A field marked as having a fixed appearance keeps its stored stream and cached
        // appearance unchanged.
        if (((SignatureField)getWidgetData()).hasFixedAppearance()) {
            return;
        }
        
        try {
            // The rotation pair yields both the unrotated box size, used for width and height
            // below, and the transform later written as the stream Matrix.
            AffineTransformPair atpair = ObjectUtils.computeRotation(Math.toRadians(getRotation()), getBounds());
            
            // Absolute values are taken because the rotated size components can be negative, e.g.
            // for a quarter or half turn.
            Vector guiOps = buildAppearanceOps(Math.abs(atpair.size.getX()), Math.abs(atpair.size.getY()));
            
            if (fieldDictionary != null) {
                // The appearance stream is written before the in-memory appearance is updated, so
                // both carry the same operator list.
                writeAppearanceStream(fieldDictionary, getWidgetData().getForm().getDefaultResources(), guiOps);
            }    
            
            applyAppearance(guiOps);
        } catch (Exception x) {
        }
    }
    
    /**
     * Produces operators in painting order: background fill first, then the two-tone bevel bands,
     * then the stroked border on top, all in a box from (0,0) to (w,h).
     */
    private Vector buildAppearanceOps(double w, double h) throws PDFException {
        Vector guiOps = new Vector();

        if (getBackgroundColor() != null) {
            // AWT colour channels from 0 to 255 are scaled to the 0 to 1 range used by the RGB
            // colour operator, e.g. 128 becomes about 0.502.
            float[] comps = new float[] { getBackgroundColor().getRed() / 255.0F, getBackgroundColor().getGreen() / 255.0F, getBackgroundColor().getBlue() / 255.0F };
            guiOps.add(new ColorSetRgbOp(comps, null, false));
            GeneralPath shape = new GeneralPath(new Rectangle2D.Double(0, 0, w, h));
            guiOps.add(new PathPaintOp(shape, "f", null));
        }

        //border

        if (getBorderWidth() > 0) {
            // Only styles 'B' and 'I' get the two shaded bands; other styles go straight to the
            // plain stroked border below.
            if (getBorderStyle() == 'B' || getBorderStyle() == 'I') {
                boolean inset = getBorderStyle() == 'B' ? true : false;
                Color topLeft = inset ? Color.white : Color.gray;
                float[] topLeftComps = new float[] { topLeft.getRed() / 255.0F, topLeft.getGreen() / 255.0F, topLeft.getBlue() / 255.0F };
                // For 'B' the lower band takes a darker shade of the background, or lighter gray
                // with no background; for 'I' the upper band is gray and the lower band lighter
                // gray.
                Color bottomRight = null;
                if (inset)
                    bottomRight = getBackgroundColor() != null ? getBackgroundColor().darker() : Color.gray.brighter();
                else
                    bottomRight = Color.gray.brighter();
                float[] bottomRightComps = new float[] { bottomRight.getRed() / 255.0F, bottomRight.getGreen() / 255.0F, bottomRight.getBlue() / 255.0F };

                // With w=100, h=40 and a border width of 2 this polygon runs
                // (2,2),(2,38),(98,38),(96,36),(4,36),(4,4), covering the left band and the band
                // along y=h.
                GeneralPath shape = new GeneralPath();
                shape.moveTo((float)getBorderWidth(), (float)getBorderWidth());
                shape.lineTo((float)getBorderWidth(), (float)(h - getBorderWidth()));
                shape.lineTo((float)(w - getBorderWidth()), (float)(h - getBorderWidth()));
                shape.lineTo((float)(w - 2 * getBorderWidth()), (float)(h - 2 * getBorderWidth()));
                shape.lineTo((float)getBorderWidth() * 2, (float)(h - 2 * getBorderWidth()));
                shape.lineTo((float)getBorderWidth() * 2, (float)getBorderWidth() * 2);
                shape.closePath();
                
                // Counterpart polygon for the same example:
                // (98,38),(98,2),(2,2),(4,4),(96,4),(96,36), covering the right band and the band
                // along y=0.
                GeneralPath shape2 = new GeneralPath();
                shape2.moveTo((float)(w - getBorderWidth()), (float)(h - getBorderWidth()));
                shape2.lineTo((float)(w - getBorderWidth()), (float)(getBorderWidth()));
                shape2.lineTo((float)getBorderWidth(), (float)getBorderWidth());
                shape2.lineTo((float)getBorderWidth() * 2, (float)getBorderWidth() * 2);
                shape2.lineTo((float)(w - 2 * getBorderWidth()), (float)getBorderWidth() * 2);
                shape2.lineTo((float)(w - 2 * getBorderWidth()), (float)(h - 2 * getBorderWidth()));
                shape2.closePath();

                guiOps.add(new ColorSetRgbOp(topLeftComps, null, false));
                guiOps.add(new PathPaintOp(shape, "f", null));
                guiOps.add(new ColorSetRgbOp(bottomRightComps, null, false));
                guiOps.add(new PathPaintOp(shape2, "f", null));
            }

            // Without a border colour no stroke is emitted, even when the width is positive.
            if (getBorderColor() != null) {
                float[] comps = new float[] { getBorderColor().getRed() / 255.0F, getBorderColor().getGreen() / 255.0F, getBorderColor().getBlue() / 255.0F };
                // Unlike the fill colours above, this colour is set with the flag true, and the
                // path after it is stroked with "s" rather than filled.
                guiOps.add(new ColorSetRgbOp(comps, null, true));

                // A width of 1 needs no operator because it is the PDF graphics state default.
                if (getBorderWidth() != 1)
                    guiOps.add(new LineWidthOp((float)getBorderWidth()));

                if (getBorderStyle() == 'D') {
                    // A dashed border with no dash array gets a default of {3}, meaning 3 units on
                    // and 3 off, and that default is stored back on the widget.
                    if (getBorderDash() == null)
                        setBorderDash(new float[] { 3 });
                    guiOps.add(new DashOperator(getBorderDash(), 0.0F));
                }

                GeneralPath shape;
                // Style 'U' draws one line along the y=0 edge. Other styles draw a rectangle inset
                // by half the width so the stroke stays inside the box, e.g. width 2 on 100 by 40
                // gives a rectangle at (1,1) sized 98 by 38.
                if (getBorderStyle() == 'U')
                    shape = new GeneralPath(new Line2D.Double(0, getBorderWidth() / 2.0, w, getBorderWidth() / 2.0));
                else
                    shape = new GeneralPath(new Rectangle2D.Double(getBorderWidth() / 2.0, getBorderWidth() / 2.0, w - getBorderWidth(), h - getBorderWidth()));
                guiOps.add(new PathPaintOp(shape, "s", null));
            }
        }

        return guiOps;
    }

    /**
     * Keeps the displayed appearance in step with the operators just built.
     */
    private void applyAppearance(Vector guiOps) {
        StateHolder sh = getAppearance();
        
        if (sh != null) {
            // The first entry of the state holder is used as the normal-state form XObject; its
            // operation list is emptied and refilled from position 0.
            FormXObject xo = (FormXObject)sh.getFirst();
            Vector xoOps = xo.getOperations();
            if (xoOps == null)
                xoOps = new Vector();
            int startPos = 0;
            xoOps.clear();
            ObjectUtils.insertOperations(xoOps, guiOps, startPos);
        } else {
            try {
                // With no cached appearance, one is loaded from the appearance dictionary and the
                // widget is marked not dirty. Load failures are ignored, so the field can stay
                // without an appearance.
                setAppearance(AnnotationUtils.loadAppearance(getAppearanceDictionary(), getPdfDocument(), null));
                setDirty(false);
            } catch (Exception e) {}
        }
    }

    /**
     * Serialises the operators into a content stream and stores it as the normal (N) entry of the
     * AP dictionary, which is created if absent.
     */
    private void writeAppearanceStream(PDFDictionary imageDict, PDFDictionary resources, Vector guiOps) throws PDFException {
        if (imageDict == null)
            return;

        PDFDictionary apDict = (PDFDictionary) imageDict.getObject("AP");
        if (apDict == null) {
            apDict = new PDFDictionary();
            imageDict.put("AP", apDict);
        }
        PdfObject apObj = apDict.getObject("N");

        ContentStream cs = new ContentStream();
        for (int i = 0; i < guiOps.size(); i++) {
            ((Operator) guiOps.get(i)).write(cs);
        }
        
        AffineTransformPair atpair = ObjectUtils.computeRotation(Math.toRadians(getRotation()), getBounds());

        // A missing or null N entry gets a new stream object. Its Matrix is added only for a
        // non-zero rotation, since without it the default identity applies.
        if (apObj == null || apObj instanceof PDFNull) {
            PdfStream contentStream = new PdfStream();

            PdfArray bBoxArray = new PdfArray();
            bBoxArray.addElement(new PDFNumber(0.0));
            bBoxArray.addElement(new PDFNumber(0.0));
            bBoxArray.addElement(new PDFNumber(Math.abs(atpair.size.getX())));
            bBoxArray.addElement(new PDFNumber(Math.abs(atpair.size.getY())));
            contentStream.put("BBox", bBoxArray);

            if (getRotation() != 0) {
                PdfArray matrixArray = new PdfArray();
                matrixArray.addElement(new PDFNumber(atpair.transform.getScaleX()));
                matrixArray.addElement(new PDFNumber(atpair.transform.getShearY()));
                matrixArray.addElement(new PDFNumber(atpair.transform.getShearX()));
                matrixArray.addElement(new PDFNumber(atpair.transform.getScaleY()));
                matrixArray.addElement(new PDFNumber(atpair.transform.getTranslateX()));
                matrixArray.addElement(new PDFNumber(atpair.transform.getTranslateY()));
                contentStream.put("Matrix", matrixArray);
            }

            if (resources != null)
                contentStream.put("Resources", resources.resolve2());
            else {
                //Create resources for Form object
                PDFDictionary fontDict = new PDFDictionary();
                fontDict.put("Type", new PDFName("Font"));
                fontDict.put("Subtype", new PDFName("Type1"));
                fontDict.put("Name", new PDFName(getTextAppearance().getFontName()));
                fontDict.put("BaseFont", new PDFName(getTextStyle().getBaseFontName()));
                fontDict.put("Encoding", new PDFName("WinAnsiEncoding"));
                PDFDictionary font = new PDFDictionary();
                font.putReference(getTextAppearance().getFontName(), fontDict);
                PDFDictionary resourcesDict = new PDFDictionary();
                resourcesDict.put("Font", font);

                contentStream.put("Resources", resourcesDict);

            }

            contentStream.setDeflatedData(cs.getDecodedBytes());
            
            apDict.putReference("N", contentStream);
        } else if (apObj != null && apObj instanceof PdfStream) {
            PdfStream contentStream = (PdfStream) apObj;

            PdfArray bBoxArray = new PdfArray();
            bBoxArray.addElement(new PDFNumber(0.0));
            bBoxArray.addElement(new PDFNumber(0.0));
            bBoxArray.addElement(new PDFNumber(Math.abs(atpair.size.getX())));
            bBoxArray.addElement(new PDFNumber(Math.abs(atpair.size.getY())));
            contentStream.put("BBox", bBoxArray);

            PdfArray matrixArray = new PdfArray();
            matrixArray.addElement(new PDFNumber(atpair.transform.getScaleX()));
            matrixArray.addElement(new PDFNumber(atpair.transform.getShearY()));
            matrixArray.addElement(new PDFNumber(atpair.transform.getShearX()));
            matrixArray.addElement(new PDFNumber(atpair.transform.getScaleY()));
            matrixArray.addElement(new PDFNumber(atpair.transform.getTranslateX()));
            matrixArray.addElement(new PDFNumber(atpair.transform.getTranslateY()));
            contentStream.put("Matrix", matrixArray);

            contentStream.setDeflatedData(cs.getDecodedBytes());
        }
    }
    
    public String getTypeName () {
        // Returns the localised label stored under the "Signature" key of the message bundle.
        return Messages.bundle.getString("Signature"); //$NON-NLS-1$
    }

    /**
     * A signature widget reads nothing beyond the widget entries.
     */
    protected void loadFromDictionary(PDFDictionary annotDict, FontContext resources, NamedDestinations context,
            double pageHeight) throws PDFException {
    }
}
